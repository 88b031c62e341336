/*
 * Runs FIDO2 credential registration in two phases, each reported through its own LiveData.
 * fetchRegisterPendingIntent checks for a platform authenticator and a login, gets a session
 * token, fetches attestation options from the server and posts a PendingIntent for the caller to
 * launch. The caller passes that activity's result to register, which parses the returned Intent.
 * A success response is sent back to the server as an attestation result and ends as a Uri; an
 * error response is mapped to a FidoRegisterError. sessionToken is set by the first phase and read
 * by the second, so register is meant to follow fetchRegisterPendingIntent on the same instance.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import jp.co.weltalin.yconnect.sso.PassportFlowType
import jp.co.weltalin.yconnect.sso.fido.request.AttestationOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AttestationResultRequest
import jp.co.weltalin.yconnect.sso.fido.request.CredentialInfo
import jp.co.weltalin.yconnect.sso.fido.request.CredentialInfoResponse
import app.auth.isRegistrationError
import authenticator.AuthenticatorResponseParser
import com.google.android.gms.fido.Fido
import app.session.LiveDataUtil
import app.session.Resource
import app.helpers.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FidoRegisterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Set only after fetchSession succeeds, and a later failed fetch keeps the previous value.
     * register's error branch attaches it, so it is still null there if no session was fetched on
     * this instance.
     */
    private var sessionToken: String? = null
    /**
     * Each phase posts loading first, then one error or one success; only the read-only view is
     * public.
     */
    private val pendingIntentData = MutableLiveData<Resource<PendingIntent>>()
    val registerPendingIntentLiveData: LiveData<Resource<PendingIntent>>
        get() = pendingIntentData

    private val registerResultData = MutableLiveData<Resource<Uri>>()
    val registerResultLiveData: LiveData<Resource<Uri>>
        get() = registerResultData

    fun fetchRegisterPendingIntent(
        context: Context,
        yConnectId: String?,
        cookie: String?,
        clientId: String,
        nonce: String?
    ) {
        // Every failure path posts its error and leaves with return@launch, so no later step runs
        // after an error.
        viewModelScope.launch {
            LiveDataUtil.postLoading(pendingIntentData)

            val fidoClient = Fido.getFido2ApiClient(context)
            // await suspends on the Play Services Task; a thrown failure is reported the same way
            // as a false result.
            val isAvailable = try {
                fidoClient.isUserVerifyingPlatformAuthenticatorAvailable().await()
            } catch (tr: Throwable) {
                Logger.verbose(TAG, tr.message)
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.NOT_AVAILABLE_ERROR))
                return@launch
            }

            // FIDO未使用環境
            if (!isAvailable) {
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.NOT_AVAILABLE_ERROR))
                return@launch
            }

            // 未ログイン環境
            if (yConnectId == null || cookie == null) {
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.NOT_LOGGED_IN_ERROR))
                return@launch
            }

            // session取得
            try {
                sessionToken = FidoRepository.fetchSession(yConnectId, PassportFlowType.REG, nonce, cookie)
            } catch (tr: Throwable) {
                Logger.verbose(TAG, tr.message)
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.FETCH_SESSION_ERROR))
                return@launch
            }

            // アテステーションオプション取得
            val attestationOptionsResponse = try {
                // If the token were null, the !! would throw here and the catch below would report
                // FETCH_ATTESTATION_OPTIONS_ERROR.
                val request = AttestationOptionsRequest(session = sessionToken!!, ckey = clientId)
                FidoRepository.fetchAttestationOptions(request, cookie)
            } catch (tr: Throwable) {
                Logger.verbose(TAG, tr.message)
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.FETCH_ATTESTATION_OPTIONS_ERROR))
                return@launch
            }

            // アテステーションオプションのステータスコードチェック
            when (attestationOptionsResponse.status) {
                PassportStatusCode.CHALLENGE_CREATE_OK.code -> {
                } // P9001
                PassportStatusCode.F_INVALID_COOKIE.code -> {
                    Logger.verbose(TAG, "invalid cookie")
                    LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.INVALID_COOKIE_ERROR))
                    return@launch
                }
                PassportStatusCode.F_ANTISM_OVER_LIMIT.code -> {
                    Logger.verbose(TAG, "antism over limit")
                    LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.LIMIT_ANTISM_OVER_ERROR))
                    return@launch
                }
                else -> {
                    LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.SYSTEM_ERROR))
                    return@launch
                }
            }

            // クレデンシャル作成オプションを取得
            val options = try {
                // Kept apart from the network call so that a malformed options body gets its own
                // error.
                attestationOptionsResponse.toCreationOptions()
            } catch (tr: Throwable) {
                Logger.verbose(TAG, tr.message)
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.PARSE_ATTESTATION_OPTIONS_ERROR))
                return@launch
            }

            // FIDO認証画面起動インテント取得
            val pi = try {
                fidoClient.getRegisterPendingIntent(options).await()
            } catch (tr: Throwable) {
                Logger.verbose(TAG, tr.message)
                LiveDataUtil.postError(pendingIntentData, FidoRegisterException(FidoRegisterError.ISSUE_PENDING_INTENT_ERROR))
                return@launch
            }

            // The observer launches this intent and hands the activity result to register.
            LiveDataUtil.postSuccess(pendingIntentData, pi)
        }
    }

    /**
     * Handles the authenticator activity result: it checks the cookie, then cancellation, then a
     * missing Intent, and only after that reads the response type.
     */
    fun register(
        clientId: String,
        cookie: String?,
        resultCode: Int,
        data: Intent?
    ) {
        viewModelScope.launch {
            LiveDataUtil.postLoading(registerResultData)

            // 未ログイン環境
            if (cookie == null) {
                LiveDataUtil.postError(registerResultData, FidoRegisterException(FidoRegisterError.NOT_LOGGED_IN_ERROR))
                return@launch
            }

            // 登録結果がキャンセル
            if (resultCode == Activity.RESULT_CANCELED) {
                LiveDataUtil.postError(registerResultData, FidoRegisterException(FidoRegisterError.REGISTER_RESULT_CANCELED))
                return@launch
            }

            // Intentなし
            if (data == null) {
                LiveDataUtil.postError(registerResultData, FidoRegisterException(FidoRegisterError.SYSTEM_ERROR))
                return@launch
            }

            // レスポンスの種類をチェック
            when (AuthenticatorResponseParser.responseType(data)) {
                AuthenticatorResponseType.RESPONSE -> {
                    // Any FidoRegisterException thrown inside handleSuccessResponse is posted
                    // unchanged, keeping its specific error.
                    runCatching {
                        handleSuccessResponse(clientId, cookie, data)
                    }.onSuccess {
                        LiveDataUtil.postSuccess(registerResultData, it)
                    }.onFailure {
                        LiveDataUtil.postError(registerResultData, it)
                    }
                }
                AuthenticatorResponseType.ERROR -> {
                    val error = toRegisterError(data)
                    // This is the only branch that attaches sessionToken to the exception.
                    LiveDataUtil.postError(registerResultData, FidoRegisterException(error, sessionToken))
                }
                AuthenticatorResponseType.UNDEFINED -> {
                    LiveDataUtil.postError(registerResultData, FidoRegisterException(FidoRegisterError.SYSTEM_ERROR))
                }
            }
        }
    }

    /**
     * Turns an authenticator error Intent into a FidoRegisterError. The return inside onFailure is
     * a non-local return from this function, because onFailure is inline, so getOrThrow is reached
     * only on success.
     */
    private fun toRegisterError(data: Intent): FidoRegisterError {
        // エラーレスポンス情報取得
        val error = runCatching {
            AuthenticatorResponseParser.parseErrorResponse(data)
        }.onFailure {
            return FidoRegisterError.SYSTEM_ERROR
        }.getOrThrow()

        // For NOT_ALLOWED_ERR and UNKNOWN_ERR, isRegistrationError decides between
        // REGISTER_CANCEL_ERROR and the plain error. Codes not listed map to SYSTEM_ERROR.
        return when (error.errorCode) {
            ErrorCode.NOT_ALLOWED_ERR -> {
                if (error.isRegistrationError()) {
                    FidoRegisterError.REGISTER_CANCEL_ERROR
                } else {
                    FidoRegisterError.REGISTER_NOT_ALLOWED_ERROR
                }
            }
            ErrorCode.CONSTRAINT_ERR -> FidoRegisterError.REGISTER_CONSTRAINT_ERROR
            ErrorCode.TIMEOUT_ERR -> FidoRegisterError.REGISTER_TIMEOUT_ERROR
            ErrorCode.INVALID_STATE_ERR -> FidoRegisterError.REGISTER_INVALID_STATE_ERROR
            ErrorCode.UNKNOWN_ERR -> {
                if (error.isRegistrationError()) {
                    FidoRegisterError.REGISTER_CANCEL_ERROR
                } else {
                    FidoRegisterError.UNKNOWN_ERROR
                }
            }
            else -> FidoRegisterError.SYSTEM_ERROR
        }
    }

    /**
     * Returns the server's Uri only when the status is P9022. Every other outcome throws a
     * FidoRegisterException, which register posts as the error.
     */
    private suspend fun handleSuccessResponse(clientId: String, cookie: String, data: Intent): Uri {
        // 成功レスポンス情報取得
        val result = runCatching {
            AuthenticatorResponseParser.parseAttestation(data)
        }.onFailure {
            // This throw leaves the function before getOrThrow runs, and the parser's own
            // exception is not kept.
            throw FidoRegisterException(FidoRegisterError.SYSTEM_ERROR)
        }.getOrThrow()

        // AttestationResult リクエスト
        val response = try {
            // Both id and rawId are filled from result.id.
            val credentialInfo = CredentialInfo(
                id = result.id,
                rawId = result.id,
                response = CredentialInfoResponse(result.clientDataJSON, result.attestationObject),
            )
            // The device model string is sent as the credential's display name.
            val requestData = AttestationResultRequest(
                credentialInfo = credentialInfo,
                dispName = Build.MODEL,
                ckey = clientId
            )
            FidoRepository.requestAttestationResult(requestData, cookie)
        } catch (tr: Throwable) {
            // Failures while building the request and failures of the network call both end up as
            // REQUEST_ATTESTATION_RESULT_ERROR.
            throw FidoRegisterException(FidoRegisterError.REQUEST_ATTESTATION_RESULT_ERROR)
        }

        // For example, "P1000" throws LIMIT_OVER_ERROR, a code checked only in this phase; "P1253"
        // and "P2000" map the same way as in the options phase.
        when (response.status) {
            PassportStatusCode.B_BROWSER_REGKEY_OK.code -> { // P9022
                // 登録成功
                return Uri.parse(response.url)
            }
            PassportStatusCode.F_INVALID_COOKIE.code -> {
                throw FidoRegisterException(FidoRegisterError.INVALID_COOKIE_ERROR)
            }
            PassportStatusCode.B_LIMIT_OVER_REGKEY.code -> {
                throw FidoRegisterException(FidoRegisterError.LIMIT_OVER_ERROR)
            }
            PassportStatusCode.F_ANTISM_OVER_LIMIT.code -> {
                throw FidoRegisterException(FidoRegisterError.LIMIT_ANTISM_OVER_ERROR)
            }
            else -> {
                throw FidoRegisterException(FidoRegisterError.SYSTEM_ERROR)
            }
        }
    }

    companion object {
        private val TAG = FidoRegisterViewModel::class.java.simpleName

        /**
         * response.status is compared against code as a plain string, so a status that matches no
         * entry falls to the else branch.
         */
        enum class PassportStatusCode(val code: String) {
            CHALLENGE_CREATE_OK("P9001"),
            B_BROWSER_REGKEY_OK("P9022"),
            B_LIMIT_OVER_REGKEY("P1000"),
            F_INVALID_COOKIE("P1253"),
            F_ANTISM_OVER_LIMIT("P2000")
        }
    }
}
