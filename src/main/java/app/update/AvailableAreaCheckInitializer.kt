/*
 * Sets up the available-area check at application start and reacts to area changes. initialize
 * registers the manager with one alert configuration, and the callback reuses that same
 * configuration when it shows its dialog. createAreaCheckHelper returns a new interceptor on each
 * call, which HttpClient attaches to its requests.
 */
package app.update

import android.app.Application
import androidx.fragment.app.FragmentActivity
import app.area.AreaChangeHandler
import app.area.AreaDialogManager
import app.area.AreaType
import app.areacheck.AreaCheckManager
import com.adjust.sdk.Adjust
import jp.co.weltalin.android.yrequiredcondition.config.AvailableAreaCheckConfiguration
import tracker.AreaInterceptor

class AvailableAreaCheckInitializer {

    companion object {

        @JvmStatic
        fun initialize(application: Application) {
            val config = AvailableAreaCheckConfiguration.AlertConfig(null, null, true)
            AreaCheckManager.initialize(application, AvailableAreaCheckConfiguration(config), AreaAlertCallback(config))
        }

        fun createAreaCheckHelper(): AreaInterceptor {
            return AreaInterceptor()
        }

        private class AreaAlertCallback(
            private val config: AvailableAreaCheckConfiguration.AlertConfig
        ) : AreaChangeHandler {

            /**
             * In a GDPR area, Adjust tracking is disabled and the area dialog is shown; in any
             * other area, tracking is enabled and the dialog is dismissed. A new AreaDialogManager
             * is created for each event.
             */
            override fun onAreaChanged(activity: FragmentActivity, areaType: AreaType) {
                val areaDialogManager = AreaDialogManager()
                if (areaType == AreaType.GDPR) {
                    Adjust.setEnabled(false)
                    areaDialogManager.showAreaDialog(activity.supportFragmentManager, config)
                } else {
                    Adjust.setEnabled(true)
                    areaDialogManager.dismissAreaDialog(activity.supportFragmentManager)
                }
            }
        }
    }
}
