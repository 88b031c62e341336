/*
 * Issues service cookies for the current login session through a two-step single-login exchange.
 * issueCookieIfNeeded checks the session and returns early when isCarrierAvailable is true.
 * Otherwise it gathers the yid, ID token, snonce, URI scheme and client id and passes a
 * SloginRequest to issueCookie. issueCookie fetches a redirect location, follows it with the
 * existing service cookie and stores the returned cookies; each failed check throws
 * IssueCookieException with its own error code.
 */
package app.login

import android.content.Context
import app.account.SecureAccountStore
import app.security.CookieHelper
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.IssueCookieError
import jp.co.weltalin.yconnect.sso.IssueCookieException
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import sso.SloginRequest
import token.TokenInfo
import java.io.IOException

class LoginHelper {
    companion object {
        /**
         * Both singletons are looked up once, on first use of the companion, and are shared by all
         * calls.
         */
        private val authStorage = SecureAccountStore.getInstance()

        private val loginManager = YJLoginManager.getInstance()

        /**
         * Cookieが保存されていない場合、Cookieを更新する
         */
        @Synchronized
        @Throws(IssueCookieException::class)
        fun issueCookieIfNeeded(context: Context) {
            // @Synchronized locks the companion, so concurrent callers run one at a time. Checks
            // run in order and the first missing value decides the code; for example, a valid ID
            // token with a null snonce gives INVALID_SNONCE_ERROR.
            if (!YJLoginManager.isSessionLoggedIn(context)) {
                throw IssueCookieException(IssueCookieError.NATIVE_LOGGED_OUT_ERROR)
            }

            if (YJLoginManager.isCarrierAvailable(context)) {
                // 既にCookieが保存されている場合
                return
            }

            val yid = loginManager.getCurrentYid(context) ?: throw IssueCookieException(IssueCookieError.INVALID_YID_ERROR)
            val idToken = authStorage.getIdTokenStringForYid(context, yid) ?: throw IssueCookieException(IssueCookieError.INVALID_IDTOKEN_ERROR)
            val snonce = authStorage.getSnonce(context) ?: throw IssueCookieException(IssueCookieError.INVALID_SNONCE_ERROR)
            val customUriScheme = loginManager.customUriScheme ?: throw IssueCookieException(IssueCookieError.INVALID_CUSTOM_URI_SCHEME_ERROR)
            val clientId = loginManager.clientId ?: throw IssueCookieException(IssueCookieError.INVALID_CLIENT_ID_ERROR)
            val version = YJLoginManager.getVersion()
            val sguid = TokenInfo(idToken).sguid

            // The request uses the fixed value "suggest", the SWITCH_ACCOUNT login type and the
            // version read from the ID token.
            val sloginUtil = SloginRequest(
                idToken,
                snonce,
                "suggest",
                customUriScheme, clientId, version,
                SSOLoginTypeDetail.SWITCH_ACCOUNT, TokenInfo(idToken).version)

            issueCookie(context, sloginUtil)
        }

        /**
         * Cookieを発行する
         */
        @Throws(IssueCookieException::class)
        fun issueCookie(context: Context, sloginUtil: SloginRequest) {

            // An IOException here becomes NETWORK_ERROR, and a null or empty location is treated
            // as a server error.
            val location: String?
            try {
                location = sloginUtil.requestLocation()
            } catch (e: IOException) {
                throw IssueCookieException(IssueCookieError.NETWORK_ERROR)
            }

            if (location == null || location.isEmpty()) {
                throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
            }

            if (sloginUtil.isErrorUrl(location)) {
                // リダイレクト先にエラーコードが含まれている場合
                val errorCode = sloginUtil.extractCode(location)
                // Codes below 11000 require a new login; anything else, including a null code, is
                // a server error. For example, "10999" gives NEED_RELOGIN_ERROR and "11000" gives
                // SYSTEM_SERVER_ERROR.
                if (errorCode != null && errorCode.toInt() < 11000) {
                    throw IssueCookieException(IssueCookieError.NEED_RELOGIN_ERROR)
                } else {
                    throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
                }
            }

            val rawCookies: String? = CookieHelper.getServiceCookie(context)

            val cookies: List<String>?

            try {
                // The current service cookie, possibly null, is sent with the redirect, and only a
                // non-empty returned list reaches setCookies.
                cookies = sloginUtil.requestRedirect(location, rawCookies)
            } catch (e: IOException) {
                throw IssueCookieException(IssueCookieError.NETWORK_ERROR)
            }

            if (cookies == null || cookies.isEmpty()) {
                throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
            }

            CookieHelper.setCookies(context, cookies)
        }
    }
}
