package app.login4

import android.content.Context
import android.text.TextUtils
import app.model2.LoginStatus
import app.repository.AccountRepository

/**
 * [AccountRepository] over [LoginSession]: the account the login SDK stores.
 */
class LoginAccountRepository(private val context: Context) : AccountRepository {

    override fun getYid(): String? = LoginSession.getSessionToken(context)

    override fun getNickname(fetch: Boolean): String? =
        if (fetch) LoginSession.getDisplayNameOrId(context)
        else LoginSession.getLoginManager(context).getUserInfo(context)?.name

    override fun getGuid(): String? = LoginSession.getUserId(context)

    /**
     * Logged in is VALID; not logged in with an ID token still stored is EXPIRED; otherwise
     * NOT_LOGIN (as LoginManager.getLoginState).
     */
    override fun getLoginStatus(): LoginStatus =
        if (LoginSession.isLoggedIn(context)) LoginStatus.VALID
        else if (!TextUtils.isEmpty(LoginSession.getIdToken(context))) LoginStatus.EXPIRED
        else LoginStatus.NOT_LOGIN
}
