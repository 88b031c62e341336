/*
 * Registers a LoginSession listener that logs a tmp_check event for token migration target users.
 * The stat value is success or failure from the login state change, and error when login fails.
 */
package app.analytics

import android.content.Context
import app.login4.LoginSession

object TokenMigrationTracker {

    @JvmStatic
    fun trackTokenMigration(context: Context) {
        AnalyticsLogger(context).apply {
            // The listener captures this AnalyticsLogger, so its events are logged with the
            // context passed to trackTokenMigration.
            LoginSession.setListener(object: LoginSession.LoginListener {
                override fun onLoginStateChanged(isLoggedIn: Boolean) {
                    logEventWithMap("tmp_check", hashMapOf("act" to "v2_token_migration_target_user",
                        "stat" to (if (isLoggedIn) "success" else "failure")) )
                }

                override fun onLoginFailed() {
                    logEventWithMap("tmp_check", hashMapOf("act" to "v2_token_migration_target_user",
                        "stat" to "error"))
                }
            })
        }
    }

}
