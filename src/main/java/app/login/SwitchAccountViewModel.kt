/*
 * Switches the signed-in account to a given yid on a single-thread executor and publishes the
 * outcome in loginResult, with each state wrapped in Event. switchAccount validates the yid, reads
 * the stored ID token, snonce and client id, builds a SloginRequest and hands it to
 * processSwitchAccount. That method runs the same location-then-redirect exchange as
 * LoginHelper.issueCookie but throws SwitchAccountException. On success it saves the yid as the
 * login yid and then stores the cookies.
 */
package app.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.account.SecureAccountStore
import app.security.CookieHelper
import app.session.Resource
import app.session.Event
import app.session.postError
import app.session.postLoading
import app.session.postSuccess
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.SwitchAccountError
import jp.co.weltalin.yconnect.sso.SwitchAccountException
import sso.SloginRequest
import token.TokenInfo
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SwitchAccountViewModel(application: Application) : AndroidViewModel(application) {

    val loginResult: LiveData<Event<Resource<Unit>>>
        get() = _loginResult

    private val _loginResult = MutableLiveData<Event<Resource<Unit>>>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val authStorage = SecureAccountStore.getInstance()
    private val loginManager = YJLoginManager.getInstance()

    fun switchAccount(yid: String?) {
        // Calls queue on the executor and run in order. Loading is posted first, then success or
        // the first exception thrown.
        executor.execute {
            _loginResult.postLoading()
            try {
                // yid からIdTokenを取得する.
                if (yid.isNullOrBlank()) {
                    throw Exception("yid is null or empty or consists solely of whitespace characters")
                }
                val idToken = authStorage.getIdTokenStringForYid(getApplication(), yid)
                if (idToken == null) {
                    throw Exception("IdToken is null")
                }
                val snonce = authStorage.getSnonce(getApplication())
                if (snonce == null) {
                    throw Exception("snonce is null")
                }
                val customUriScheme = loginManager.customUriScheme
                val clientId = loginManager.clientId
                if (clientId == null) {
                    throw Exception("ClientId is null")
                }
                val version = YJLoginManager.getVersion()
                val tokenInfo = TokenInfo(idToken)
                val sguid = tokenInfo.sguid

                // Built the same way as in LoginHelper: the fixed "suggest" value, the
                // SWITCH_ACCOUNT type and the token's own version.
                val sloginUtil = SloginRequest(
                    idToken,
                    snonce,
                    "suggest",
                    customUriScheme, clientId, version,
                    SSOLoginTypeDetail.SWITCH_ACCOUNT, tokenInfo.version
                )

                processSwitchAccount(yid, sloginUtil)
                _loginResult.postSuccess(Unit)
            } catch (e: Exception) {
                _loginResult.postError(e)
            }
        }
    }

    /**
     * アカウント切り替えを処理する
     */
    @Throws(SwitchAccountException::class)
    fun processSwitchAccount(yid: String, sloginUtil: SloginRequest) {

        var location: String?
        try {
            // An IOException from either request maps to NETWORK_ERROR, and a null or empty
            // location or cookie list maps to SYSTEM_SERVER_ERROR.
            location = sloginUtil.requestLocation()
        } catch (e: IOException) {
            throw SwitchAccountException(SwitchAccountError.NETWORK_ERROR)
        }

        if (location == null || location.isEmpty()) {
            throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
        }

        if (sloginUtil.isErrorUrl(location)) {
            // リダイレクト先にエラーコードが含まれている場合
            val errorCode = sloginUtil.extractCode(location)
            // Codes under 11000 require a new login; higher codes and a null code are server
            // errors. For example, "10500" gives NEED_RELOGIN_ERROR and "12000" gives
            // SYSTEM_SERVER_ERROR.
            if (errorCode != null && errorCode.toInt() < 11000) {
                throw SwitchAccountException(SwitchAccountError.NEED_RELOGIN_ERROR)
            } else {
                throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
            }
        }

        val rawCookies: String? = CookieHelper.getServiceCookie(getApplication())

        val cookies: List<String>?

        try {
            cookies = sloginUtil.requestRedirect(location, rawCookies)
        } catch (e: IOException) {
            throw SwitchAccountException(SwitchAccountError.NETWORK_ERROR)
        }

        if (cookies == null || cookies.isEmpty()) {
            throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
        }
        // The yid is saved only after a non-empty cookie list arrives, so an earlier failure
        // leaves the saved login yid unchanged.
        SecureAccountStore.getInstance().saveLoginYid(getApplication(), yid)

        CookieHelper.setCookies(getApplication(), cookies)
    }

    /**
     * shutdown lets switches already queued finish but rejects new ones.
     */
    override fun onCleared() {
        executor.shutdown()
        super.onCleared()
    }

    companion object
}
