/*
 * Runs a two-step FIDO2 assertion (sign) flow for the UI and publishes each step's outcome as a
 * Resource in LiveData. getSignPendingIntent checks for a platform authenticator and login state.
 * It then fetches a session and assertion options through FidoRepository, checks the server status
 * and credential list, and posts a PendingIntent from the Fido2 API client to signPendingIntent.
 * The caller launches that intent and passes the authenticator's resultCode and Intent to sign.
 * sign either maps an authenticator error to a FidoSignError or sends the assertion to the server
 * through handleSuccessResponse, posting the resulting Uri to signUri. Failures travel as
 * FidoSignException carrying a FidoSignError code.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.fido.fido2.api.common.ErrorCode

import jp.co.weltalin.yconnect.sso.PassportFlowType
import jp.co.weltalin.yconnect.sso.fido.request.AssertionInfo
import jp.co.weltalin.yconnect.sso.fido.request.AssertionInfoResponse
import jp.co.weltalin.yconnect.sso.fido.request.AssertionOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AssertionResultRequest

import app.auth.isNoCredentialError
import com.google.android.gms.fido.Fido
import authenticator.AuthenticatorResponseParser

import app.session.LiveDataUtil
import app.session.Resource

import app.helpers.Logger

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * FIDO Assertion (SIGN) のためのViewModel。
 */
internal class FidoSignViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag passed to Logger.verbose when an exception or a rejected server status is
         * logged.
         */
        private val TAG = FidoSignViewModel::class.java.simpleName

        /**
         * Status strings compared against the status field of server responses.
         * CHALLENGE_CREATE_OK is accepted only from assertion options and B_BROWSER_AUTH_OK only
         * from assertion results. The two F_ codes map to the same FidoSignError in both steps,
         * and any other string becomes SYSTEM_ERROR.
         */
        enum class PassportStatusCode(val code: String) {
            CHALLENGE_CREATE_OK("P9001"),
            B_BROWSER_AUTH_OK("P9023"),
            F_INVALID_COOKIE("P1253"),
            F_ANTISM_OVER_LIMIT("P2000")
        }
    }

    /**
     * Set only inside getSignPendingIntent. Each call posts Loading, then either an Error or the
     * PendingIntent, and observers see only the read-only view below.
     */
    private val _signPendingIntent = MutableLiveData<Resource<PendingIntent>>()
    val signPendingIntent: LiveData<Resource<PendingIntent>>
        get() = _signPendingIntent

    /**
     * Set only inside sign, following the same Loading-then-Error-or-Success pattern, with the Uri
     * to open after a successful assertion.
     */
    private val _signUri = MutableLiveData<Resource<Uri>>()
    val signUri: LiveData<Resource<Uri>>
        get() = _signUri

    /**
     * FIDO認証器が発行したエラーをSDK側のエラーに変換する。
     */
    private fun parseAuthenticatorError(data: Intent): FidoSignError =
        runCatching { AuthenticatorResponseParser.parseErrorResponse(data) }.getOrNull()?.let {
            // `return` leaves the function from inside let. If the parser throws, getOrNull yields
            // null and the elvis at the end falls back to SYSTEM_ERROR.
            return when (it.errorCode) {
                // NOT_ALLOWED_ERR is split in two: when isNoCredentialError is true it is reported
                // as a cancel, otherwise as not-allowed.
                ErrorCode.NOT_ALLOWED_ERR -> if (it.isNoCredentialError()) {
                    FidoSignError.SIGN_CANCEL_ERROR
                } else {
                    FidoSignError.SIGN_NOT_ALLOWED_ERROR
                }
                ErrorCode.CONSTRAINT_ERR -> FidoSignError.SIGN_CONSTRAINT_ERROR
                ErrorCode.TIMEOUT_ERR -> FidoSignError.SIGN_TIMEOUT_ERROR
                else -> FidoSignError.SYSTEM_ERROR
            }
        } ?: FidoSignError.SYSTEM_ERROR

    /**
     * FIDO Assertion成功時のレスポンスを処理する。
     */
    private suspend fun handleSuccessResponse(clientId: String, cookies: String, data: Intent): Uri {
        val assertion = runCatching {
            AuthenticatorResponseParser.parseAssertion(data)
        }.getOrElse {
            // Any parse failure is reduced to SYSTEM_ERROR, and the original exception is not
            // kept.
            throw FidoSignException(FidoSignError.SYSTEM_ERROR)
        }

        val assertionResult = runCatching {
            // The key id and the three byte fields of the assertion go into the request, with
            // clientId sent as ckey. Any exception from the call becomes
            // REQUEST_ASSERTION_RESULT_ERROR.
            FidoRepository.requestAssertionResult(
                AssertionResultRequest(
                    assertionInfo = AssertionInfo(
                        id = assertion.keyId,
                        response = AssertionInfoResponse(
                            clientDataJSON = assertion.clientDataJSON,
                            authenticatorData = assertion.authenticatorData,
                            signature = assertion.signature
                        )
                    ),
                    ckey = clientId
                ),
                cookies
            )
        }.getOrElse {
            throw FidoSignException(FidoSignError.REQUEST_ASSERTION_RESULT_ERROR)
        }

        // Only B_BROWSER_AUTH_OK produces a value, the Uri parsed from the response url. Every
        // other status throws, and sign turns that into an Error on signUri.
        return when (assertionResult.status) {
            PassportStatusCode.B_BROWSER_AUTH_OK.code -> {
                Uri.parse(assertionResult.url)
            }
            PassportStatusCode.F_INVALID_COOKIE.code -> {
                throw FidoSignException(FidoSignError.INVALID_COOKIE_ERROR)
            }
            PassportStatusCode.F_ANTISM_OVER_LIMIT.code -> {
                throw FidoSignException(FidoSignError.LIMIT_ANTISM_OVER_ERROR)
            }
            else -> {
                throw FidoSignException(FidoSignError.SYSTEM_ERROR)
            }
        }
    }

    /**
     * FIDO Assertion を開始するための PendingIntent を発行する。
     */
    fun getSignPendingIntent(context: Context, userId: String?, cookies: String?, clientId: String, sessionKey: String?) {
        // Runs in viewModelScope, so the work stops when the ViewModel is cleared. Each call
        // starts its own coroutine writing to the same LiveData.
        viewModelScope.launch {
            LiveDataUtil.setLoading(_signPendingIntent)

            val client = Fido.getFido2ApiClient(context)
            // Any exception while checking availability is logged and treated as "not available",
            // so it surfaces as NOT_AVAILABLE_ERROR.
            val available = try {
                client.isUserVerifyingPlatformAuthenticatorAvailable().await()
            } catch (ex: Throwable) {
                Logger.verbose(TAG, ex.message)
                false
            }
            // Availability is checked before login state, so a device without a platform
            // authenticator reports NOT_AVAILABLE_ERROR even for a logged-out user.
            if (!available) {
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.NOT_AVAILABLE_ERROR))
                return@launch
            }

            // 未ログインであれば以降の処理は実行しない
            if (userId == null || cookies == null) {
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.NOT_LOGGED_IN_ERROR))
                return@launch
            }

            // セッションを取得する
            val session = try {
                // sessionKey may be null and is passed through unchanged. The returned session and
                // the clientId form the options request.
                FidoRepository.fetchSession(userId, PassportFlowType.AUTH, sessionKey, cookies)
            } catch (ex: Throwable) {
                Logger.verbose(TAG, ex.message)
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.FETCH_SESSION_ERROR))
                return@launch
            }

            // アサーションオプションを取得する
            val assertionOptionsResponse = try {
                FidoRepository.fetchAssertionOptions(
                    request = AssertionOptionsRequest(session = session, ckey = clientId),
                    cookies = cookies)
            } catch (ex: Throwable) {
                Logger.verbose(TAG, ex.message)
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.FETCH_ASSERTION_OPTIONS_ERROR))
                return@launch
            }

            // Only CHALLENGE_CREATE_OK falls through to the next step. For example, a status of
            // P2000 stops here with LIMIT_ANTISM_OVER_ERROR.
            when (assertionOptionsResponse.status) {
                PassportStatusCode.CHALLENGE_CREATE_OK.code -> {
                    // 正常動作
                }
                PassportStatusCode.F_INVALID_COOKIE.code -> {
                    Logger.verbose(TAG, "invalid cookie")
                    LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.INVALID_COOKIE_ERROR))
                    return@launch
                }
                PassportStatusCode.F_ANTISM_OVER_LIMIT.code -> {
                    Logger.verbose(TAG, "antism over limit")
                    LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.LIMIT_ANTISM_OVER_ERROR))
                    return@launch
                }
                else -> {
                    LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.SYSTEM_ERROR))
                    return@launch
                }
            }

            // An options response without allowed credentials is rejected before conversion,
            // reported as NOT_FOUND_KEYID_ERROR.
            if (!assertionOptionsResponse.hasAllowCredentials()) {
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.NOT_FOUND_KEYID_ERROR))
                return@launch
            }

            // PendingIntentを発行するにあたって必要なデータへパースする
            val signRequestOptions = try {
                assertionOptionsResponse.toRequestOptions()
            } catch (ex: Throwable) {
                Logger.verbose(TAG, ex.message)
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.PARSE_ASSERTION_OPTIONS_ERROR))
                return@launch
            }

            // 署名のためのPendingIntentを発行する
            val pendingIntent = try {
                // Uses the same client that passed the availability check.
                client.getSignPendingIntent(signRequestOptions).await()
            } catch (ex: Throwable) {
                Logger.verbose(TAG, ex.message)
                LiveDataUtil.setError(_signPendingIntent, FidoSignException(FidoSignError.ISSUE_PENDING_INTENT_ERROR))
                return@launch
            }
            // The caller must launch this PendingIntent. Its result is what sign expects as
            // resultCode and data.
            LiveDataUtil.setSuccess(_signPendingIntent, pendingIntent)
        }
    }

    /**
     * FIDO Assertion を完了する。
     * 入力された認証データをPassportサーバとやりとりして正常完了する。
     *
     * @param resultCode FIDO認証器の実行結果コード（成功、キャンセル、システムエラーなど）
     * @param data 成功時はレスポンスが、エラー時はエラー種別が含まれる
     * @param cookies 必須。ログイン済みとしてPassportへアクセスするためのCookie。
     */
    fun sign(clientId: String, cookies: String?, resultCode: Int, data: Intent?) {
        viewModelScope.launch {
            LiveDataUtil.setLoading(_signUri)

            // 未ログインであれば以降の処理は実行しない
            if (cookies == null) {
                LiveDataUtil.setError(_signUri, FidoSignException(FidoSignError.NOT_LOGGED_IN_ERROR))
                return@launch
            }

            // 処理がキャンセルされていないかチェック
            if (resultCode == Activity.RESULT_CANCELED) {
                LiveDataUtil.setError(_signUri, FidoSignException(FidoSignError.SIGN_RESULT_CANCELED))
                return@launch
            }

            // レスポンスデータがnullのとき
            val d = data ?: run {
                LiveDataUtil.setError(_signUri, FidoSignException(FidoSignError.SYSTEM_ERROR))
                return@launch
            }

            // The Intent's contents, not resultCode, decide which branch runs.
            when (AuthenticatorResponseParser.responseType(d)) {
                // 判別できないレスポンス
                AuthenticatorResponseType.UNDEFINED -> {
                    LiveDataUtil.setError(_signUri, FidoSignException(FidoSignError.SYSTEM_ERROR))
                }
                // FIDO認証器側のエラー
                AuthenticatorResponseType.ERROR -> {
                    LiveDataUtil.setError(_signUri, FidoSignException(parseAuthenticatorError(d)))
                }
                // 認証器の応答を受けてPassportへ認証の完了をリクエストする
                AuthenticatorResponseType.RESPONSE -> {
                    // handleSuccessResponse signals every failure by throwing FidoSignException.
                    // onFailure posts the throwable unchanged, so observers receive the specific
                    // FidoSignError.
                    runCatching {
                        handleSuccessResponse(clientId, cookies, d)
                    }.onSuccess {
                        LiveDataUtil.setSuccess(_signUri, it)
                    }.onFailure {
                        LiveDataUtil.setError(_signUri, it)
                    }
                }
            }
        }
    }
}
