/*
 * Sends screen views through a shared EventTracker that init fetches for the configured tracking
 * id; trackScreen does nothing until init has run.
 */
package app.analytics

import app.login4.TrackingIds
import jp.co.weltalin.android.ybackup.BackupApplication
import jp.co.weltalin.android.yas.yaplugin.EventTracker
import jp.co.weltalin.android.yas.yaplugin.TrackerManager

class ScreenLogger(private val screenName: String) {

    fun trackScreen() {
        // The screen name is passed as the session number before the view is sent.
        plugin?.setSessionNumber(screenName)
        plugin?.sendScreenView()
    }

    companion object {
        private var plugin: EventTracker? = null

        @Synchronized @JvmStatic
        fun init(application: BackupApplication) {
            plugin = TrackerManager.getInstance(application)
                    .getTracker(TrackingIds.trackingId())
        }
    }
}
