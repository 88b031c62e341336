package app.repository

import app.model2.LoginStatus

/**
 * The logged-in account as the use cases see it: its Yahoo! JAPAN ID, nickname, guid and login
 * status.
 */
interface AccountRepository {
    /** The ID of the logged-in account; null when nobody is logged in. */
    fun getYid(): String?

    /** The nickname; with fetch true it is fetched from the user info when none is stored. */
    fun getNickname(fetch: Boolean): String?

    /** The account's guid (the user info's subject); null when no user info can be had. */
    fun getGuid(): String?

    fun getLoginStatus(): LoginStatus
}
