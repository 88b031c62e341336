package app.yahooanalytics

import android.os.Environment
import android.os.StatFs
import app.clients.YahooAnalyticsClient

/**
 * Reads the free bytes of external storage at each call.
 */
class YahooAnalyticsClientImpl : YahooAnalyticsClient {
    override fun getStorageLimit(): Long {
        return try {
            StatFs(Environment.getExternalStorageDirectory().path).availableBytes
        } catch (ex: IllegalArgumentException) {
            0L
        }
    }
}
