package app.login4

import android.content.Context
import android.text.TextUtils
import app.model2.LoginStatus
import app.repository.AccountRepository

/**
 * [AccountRepository] over [LoginSession]: the account the login SDK stores.
 */
class LoginAccountRepository(private val context: Context) : AccountRepository {

    override fun getYid(): String? = LoginSession.getYid(context)

    override fun getNickname(fetch: Boolean): String? =
        if (fetch) LoginSession.getOrFetchDisplayName(context)
        else LoginSession.getLoginManager(context).getUserInfo(context)?.name

    /** Fetched again from the user info, so that a login with another account never keeps the last one's guid. */
    override fun getGuid(): String? = LoginSession.getUserIdOrRefresh(context, true)

    /**
     * Logged in is VALID; not logged in with an ID token still stored is EXPIRED; otherwise
     * NOT_LOGIN (as LoginManager.getLoginState).
     */
    override fun getLoginStatus(): LoginStatus =
        if (LoginSession.isLoggedIn(context)) LoginStatus.VALID
        else if (!TextUtils.isEmpty(LoginSession.getIdToken(context))) LoginStatus.EXPIRED
        else LoginStatus.NOT_LOGIN
}
