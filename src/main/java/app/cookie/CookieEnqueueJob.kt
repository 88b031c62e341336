package app.cookie

import android.content.Context
import android.util.Log
import cookie.client.CookiePrefs
import cookie.client.DeviceIdProvider
import kotlinx.coroutines.delay

// When this process is executed, cookie is not enqueued if the following conditions are met.
// - Saved GAID is the same as current GAID.
// - Saved OPTOUT value is the same as current OPTOUT value.
// - ACookie is not expired.
suspend fun cookieEnqueueJob(client: AcookieClient, context: Context) {
    client.appPref.prepare(context)

    delay(2000)

    val gaid = DeviceIdProvider.getAdvertisingId(context)
    val isLimitTrack = DeviceIdProvider.isLimitAdTrackingEnabled(context)

    val now = System.currentTimeMillis() / 1000
    val savedGaid = client.appPref.getString(context, "GAID", null)
    val savedOptOut = (client.appPref as CookiePrefs).preferences?.getBoolean("OPTOUT", false) ?: false
    val expire = (client.appPref as CookiePrefs).preferences?.getLong("EXPIRE", 0L) ?: 0L
    val savedType = (client.appPref as CookiePrefs).preferences?.getInt("TYPE", 0) ?: 0

    // Skips only if the GAID is non-empty and unchanged, the opt-out is known and unchanged, and
    // now <= EXPIRE in seconds. A missing EXPIRE reads as 0, so a request always follows.
    if (!gaid.isNullOrEmpty() && gaid == savedGaid && isLimitTrack != null && isLimitTrack == savedOptOut && now <= expire) {
        if (YjaLog.isDebug) Log.d("YJACookieLibrary", "No request required.")
        return
    }

    val loginToken = (client.loginAccessToken).getAccessToken(context)
    val isLoginAuthDisabled = (client.loginAccessToken).isLoggedOut(context)
    // A changed GAID or opt-out with saved TYPE 0 gives 0. Otherwise: no token gives 2, login
    // disabled gives 0, anything else gives 1.
    val statusRequest =
        if ((!gaid.isNullOrEmpty() && gaid == savedGaid && isLimitTrack != null && isLimitTrack == savedOptOut) || savedType != 0) {
            // Status depends on the login token
            if (loginToken.isNullOrEmpty()) {
                2
            } else if (isLoginAuthDisabled) {
                0
            } else {
                1
            }
        } else {
            0
        }
    val request = RequestQueueElement(context, statusRequest, 0)
    client.processQueue(request)
}
