/*
 * Initializes the cookie library with a false flag and requests an update right away, while
 * forceUpdate asks it to refresh forcibly.
 */
package app.analytics

import android.content.Context
import jp.co.weltalin.android.ads.acookie.YJACookieLibrary

class AcookieInitializer {

    companion object {

        @JvmStatic
        fun initialize(context: Context) {
            YJACookieLibrary.init(context, false)
            YJACookieLibrary.update()
        }

        fun forceUpdate() {
            YJACookieLibrary.updateForcibly()
        }
    }

}
