package app.analytics

import app.login4.TrackingIds
import jp.co.weltalin.android.ybackup.BackupApplication
import jp.co.weltalin.android.yas.yaplugin.b_2
import jp.co.weltalin.android.yas.yaplugin.c_2

class ScreenLogger(private val screenName: String) {

    /**
     * Both calls are skipped until init has set plugin.
     */
    fun trackScreen() {
        plugin?.g(screenName)
        plugin?.d()
    }

    companion object {
        private var plugin: b_2? = null

        /**
         * Synchronized so concurrent init calls assign plugin one at a time.
         */
        @Synchronized @JvmStatic
        fun init(application: BackupApplication) {
            plugin = c_2.a(application)
                    .b(TrackingIds.trackingId())
        }
    }
}
