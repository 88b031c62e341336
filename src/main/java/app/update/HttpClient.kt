/*
 * Performs a blocking HTTP request with OkHttp and returns the response body as text. Each call
 * derives a client from one shared instance, with a 5 s connect timeout, a 60 s read timeout and a
 * fresh area-check interceptor. The URL is passed through ServerUrl.rewrite before the request is
 * sent.
 */
package app.update

import android.util.Log
import app.prefs.ServerUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class HttpClient {

    companion object {
        private val TAG: String = HttpClient::class.java.simpleName
        /**
         * Request logging runs only when this flag is true; at false, the log call is skipped.
         */
        private const val debug: Boolean = false

        private const val METHOD_GET: String = "GET"
        private const val METHOD_POST: String = "POST"
        private const val METHOD_PUT: String = "PUT"
        private const val METHOD_DELETE: String = "DELETE"
        @JvmStatic
        fun getDefaultMethod(): String {
            return METHOD_GET
        }
    }

    private val client = OkHttpClient()

    fun executeRequest(method: String, urlString: String): String? {
        if (debug) Log.d(TAG, "executeWithOkHttp Request Url: $urlString")
        val clientBuilder: OkHttpClient.Builder = client.newBuilder()
        clientBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout(60000L, TimeUnit.MILLISECONDS).addInterceptor(AvailableAreaCheckInitializer.createAreaCheckHelper())
        val response = clientBuilder.build().newCall(
            Request.Builder().url(ServerUrl.rewrite(urlString)).build()
        ).execute()
        // Only 2xx responses yield body text, and a missing body also gives null. use closes the
        // response in every case, while I/O failures thrown by execute propagate to the caller.
        return response.use { if (it.isSuccessful) it.body?.string() else null }
    }
}
