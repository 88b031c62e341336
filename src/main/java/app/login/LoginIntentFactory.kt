package app.login

import android.content.Context
import android.content.Intent
import app.account.SecureAccountStore
import app.helpers.TimeUtils
import jp.co.weltalin.yconnect.sso.IssueRefreshTokenActivity
import jp.co.weltalin.yconnect.sso.SelectAccountLoginActivity
import util.LoginUrl

/**
 * Turns a login URL into the Intent that opens the matching login screen, or returns null when the
 * URL is invalid. Select-account URLs open the account picker with the service URL, which falls
 * back to a fixed host when absent.
 */
class LoginIntentFactory(private val appContext: Context) {

    fun createLoginIntent(loginUrl: String): Intent? {
        val url = LoginUrl(loginUrl)
        if (!url.isValid()) {
            return null
        }

        val serviceUrl = url.serviceUrl ?: "https://m.weltalin.co.jp"
        if (url.isSelectAccount()) {
            return Intent(appContext, SelectAccountLoginActivity::class.java).apply {
                putExtra("jp.co.weltalin.yconnect.EXTRA_SERVICE_URL", serviceUrl)
            }
        }

        val idToken = SecureAccountStore.getInstance().getIdToken(appContext)
        val nowSeconds = if (idToken != null) idToken.issuedAt else 0L
        // passiveOpt is empty only when neither login nor reauthentication is required, a stored
        // ID token has a non-zero issuedAt, and the time since issuedAt exceeds 180. For example,
        // issuedAt 1000 with now 1200 gives "", while now 1100 gives "login".
        val passiveOpt = if (!url.requiresLogin() && url.requiresReauthentication() == false && nowSeconds != 0L && TimeUtils.nowSeconds() - nowSeconds > 180) {
            ""
        } else {
            "login"
        }

        return IssueRefreshTokenActivity.createIntent(appContext, serviceUrl, false, true, passiveOpt, true)
    }

    companion object
}
