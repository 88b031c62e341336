/*
 * Sends screen start and end events through LoggerFacade after init sets up the facade with
 * service backup and opt type smartphone. Each event carries the screen name and a nopv flag.
 */
package app.analytics

import android.content.Context
import app.viewability.LoggerFacade
import java.util.Properties

class ScreenViewTracker(private val screenName: String) {

    companion object {

        @JvmStatic
        fun init(context: Context) {
            LoggerFacade.initialize(
                context,
                "YOUR_TRACKING_ID",
                Properties())
            LoggerFacade.setService("backup")
            LoggerFacade.setOptType("smartphone")
        }
    }


    /**
     * Computed once at construction; it is true only for the four automatic backup screen names,
     * such as backup-auto-upload, so their events carry nopv=true.
     */
    private val noPageView = screenName.shouldSkipPageView()

    private fun buildParams(): Map<String, Any> =
        hashMapOf<String, Any>().apply {
            put("screen_name", screenName)
            put("nopv", noPageView)
        }

    private fun String.shouldSkipPageView(): Boolean =
        when(this) {
            "backup-auto-start",
            "backup-auto-upload",
            "backup-auto-cancel",
            "backup-auto-complete" -> true
            else -> false
        }

    fun sendScreenView() = LoggerFacade.track(buildParams())

    fun sendScreenEnd() = LoggerFacade.trackPage(buildParams())

}
