/*
 * Reports the app's battery-optimization exemption as a status. It first checks that the system
 * screen for requesting the exemption exists, then asks PowerManager, and repeats both checks on
 * every read.
 */
package battery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.clients.AreaClient

class BatteryOptimizationChecker(context: Context) : AreaClient {
    /**
     * Keeps only the application context, so a short-lived context passed in is not retained.
     */
    private val context = context.applicationContext

    private fun isSettingsActivityMissing(): Boolean {
        return Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        ).resolveActivityInfo(
            context.packageManager, 0
        ) == null
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        return (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
    }

    override val status: AreaClient.Status
        get() = when {
            // A missing request screen takes priority, so UNAVAILABLE is reported even when the
            // app is already exempt.
            isSettingsActivityMissing() -> AreaClient.Status.UNAVAILABLE
            isIgnoringBatteryOptimizations() -> AreaClient.Status.IGNORE
            else -> AreaClient.Status.NOT_IGNORE
        }

    override fun isNotIgnored(): Boolean =
        status == AreaClient.Status.NOT_IGNORE
}
