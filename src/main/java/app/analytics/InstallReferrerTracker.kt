/*
 * Records the install referrer only when GlobalConfig holds none yet; otherwise track returns at
 * once. Otherwise it queries the Play install referrer service asynchronously. The setup callback
 * turns the response into a URL-encoded referrer or a fixed status string, stores it in
 * GlobalConfig and logs it as an install_referrer event.
 */
package app.analytics

import android.content.Context
import android.os.RemoteException
import app.backup2.GlobalConfig
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class InstallReferrerTracker {

    companion object {

        /**
         * Remote errors and encoding failures become fixed marker strings instead of propagating,
         * so the callback always has a value to store and log.
         */
        private fun encodeReferrer(client: InstallReferrerClient) : String =
            try {
                val installReferrer = client.installReferrer.installReferrer
                URLEncoder.encode(installReferrer, "UTF-8")
            } catch (e: RemoteException) {
                "remote_exception"
            } catch (e: UnsupportedEncodingException) {
                "url_encode_error"
            }

        private fun logReferrer(context: Context, referrer: String) =
            AnalyticsLogger(context).logEventWithValue("install_referrer"/*EVENT*/, "act"/*KEY*/, referrer)

        @JvmStatic
        fun track(context: Context) {
            val globalConfig = GlobalConfig.peekInstance()
            val installReferrer = globalConfig.installReferrer
            // Already recorded once
            if (!installReferrer.isNullOrEmpty()) {
                return
            }

            // start get referrer.
            val client = InstallReferrerClient.newBuilder(context).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerServiceDisconnected() {}

                // Only the OK branch ends the connection; the other response codes just map to
                // fixed strings.
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    val referrer: String
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            referrer = encodeReferrer(client)
                            // end get referrer
                            client.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            referrer = "feature_not_supported"
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            referrer = "service_unavailable"
                        }
                        else -> {
                            referrer = "unknown"
                        }
                    }

                    // Every outcome, including the failure strings, is non-empty, so storing it
                    // makes later track calls return early without querying again.
                    globalConfig.installReferrer = referrer
                    logReferrer(context, referrer)
                }

            })
        }
    }

}
