/*
 * Decides whether a fresh ACookie request is needed by comparing the current advertising id and
 * limit-ad-tracking flag with the stored GAID, OPTOUT and EXPIRE values. When it is needed, the
 * function derives a login status, queues a RequestQueueElement in cookieStore.reqQueue and drains
 * the queue. The requestingPriority and isRequesting fields on cookieStore are shared by every
 * caller. A caller that finds a request already running leaves its element queued and returns.
 * Each drained element clears EXPIRE, reloads both preference stores and passes the stored and
 * current values to CookieClient.request, with a CookieCallback for the result.
 */
package app.cookie

import android.content.Context
import android.util.Log
import cookie.client.CookieClient
import cookie.client.CookiePrefs
import cookie.client.DeviceIdProvider
import kotlinx.coroutines.delay

internal suspend fun cookieRequestJob2(cookieStore: CookieStore2, context: Context) {
    val appPref = cookieStore.appPref
    (appPref as CookiePrefs).prepare(context)

    delay(2000)

    val gaid = DeviceIdProvider.getAdvertisingId(context)
    val isLimitTrack = DeviceIdProvider.isLimitAdTrackingEnabled(context)

    // now is in epoch seconds and is compared with EXPIRE in seconds; a missing EXPIRE reads as 0,
    // so it always counts as expired.
    val now = System.currentTimeMillis() / 1000
    val currentGaid = (appPref as CookiePrefs).getString(context, "GAID", null)
    // When preferences is null, the stored values fall back to false, 0 and 0.
    val currentOptOut = (appPref as CookiePrefs).preferences?.getBoolean("OPTOUT", false) ?: false
    val expire = (appPref as CookiePrefs).preferences?.getLong("EXPIRE", 0L) ?: 0L
    val currentType = (appPref as CookiePrefs).preferences?.getInt("TYPE", 0) ?: 0

    // A request is needed if the GAID is missing or differs from the stored one, if the tracking
    // flag is unknown or differs from OPTOUT, or if the ACookie has expired; otherwise the
    // function returns.
    if (gaid.isNullOrEmpty() ||
        gaid != currentGaid ||
        (isLimitTrack == null || isLimitTrack != currentOptOut) ||
        now > expire
    ) {
        // Acookie request condition is met
    } else {
        // Stored GAID and opt-out flag match the current ones and the ACookie is not expired
        if (YjaLog.isDebug) Log.d("YJACookieLibrary", "No request required.")
        return
    }

    val loginToken = (cookieStore.loginAccessToken).getAccessToken(context)
    val isLoginAuthDisabled = (cookieStore.loginAccessToken).isLoggedOut(context)
    // These repeat two of the request conditions, so that the login status can tell an expiry-only
    // refresh apart from a device id change.
    val isGaidChanged = gaid.isNullOrEmpty() || gaid != currentGaid
    val isOptOutChanged = isLimitTrack == null || isLimitTrack != currentOptOut
    // For example, if the GAID and flag are unchanged but the cookie has expired, no token gives
    // 2, a token while logged in gives 1 and a logged-out token gives 0. A changed GAID with TYPE
    // 0 gives 0.
    val loginStatus =
        if ((!isGaidChanged && !isOptOutChanged) || currentType != 0) {
            // Status depends on the login token
            if (loginToken.isNullOrEmpty()) {
                2
            } else if (!isLoginAuthDisabled) {
                1
            } else {
                0
            }
        } else {
            0
        }

    val element = RequestQueueElement(context, loginStatus, 0)
    // A request that is running at a higher priority than the new element causes the new element
    // to be dropped before it is queued.
    if (cookieStore.requestingPriority.errorCode > element.priority) {
        // If new priority is less than current priority, should cancel new request
        if (YjaLog.isDebug) Log.d("YJACookieLibrary", "Canceled new request because of priority.")
        return
    }

    try {
        // A NullPointerException from offer is swallowed, so the element is lost but the function
        // still goes on to drain the queue.
        cookieStore.reqQueue.queue.offer(element)
    } catch (e: NullPointerException) {
        // ignore
    }

    // The running drain will poll this element later, so only one loop processes the queue at a
    // time.
    if (cookieStore.isRequesting.flag) {
        if (YjaLog.isDebug) Log.d("YJACookieLibrary", "Canceled new request because another request exists.")
        return
    }

    var nextElement = cookieStore.reqQueue.queue.poll() as RequestQueueElement?
    while (nextElement != null) {
        // The priority and flag are set before the request so that concurrent callers see that a
        // request is running.
        cookieStore.requestingPriority.errorCode = nextElement.priority
        cookieStore.isRequesting.flag = true

        val appPref = cookieStore.appPref
        val preIdPref = cookieStore.preIdPref
        val requestContext = nextElement.context

        // Clearing EXPIRE first forces the next check to treat the cookie as expired. If the write
        // throws, the cookies are cleared and no request is sent for this element.
        val isExpireCleared = try {
            (appPref as CookiePrefs).putString(requestContext, "EXPIRE", null)
            true
        } catch (e: Exception) {
            cookieStore.clearCookies(requestContext)
            false
        }

        if (isExpireCleared) {
            // Reload stored values before building the request
            (appPref as CookiePrefs).prepare(requestContext)
            (preIdPref as CookiePrefs).prepare(requestContext)

            // Missing values fall back to defaults: an empty ACookie, a null pre-id, an empty GAID
            // and opt-out false.
            val aCookie = (appPref).getString(requestContext, "ACOOKIE_VALUE", "")
            val preId = (preIdPref).getString(requestContext, "ACOOKIE_PRE_ID", null)
            val gaId = DeviceIdProvider.getAdvertisingId(requestContext) ?: ""
            val isOptOut = DeviceIdProvider.isLimitAdTrackingEnabled(requestContext) ?: false
            // A logged-out user sends no access token at all, even if one is stored.
            val accessToken = with((cookieStore.loginAccessToken)) {
                when (isLoggedOut(requestContext)) {
                    true -> null
                    else -> getAccessToken(requestContext)
                }
            }

            (cookieStore.ackRequest as CookieClient).request(
                requestContext,
                aCookie,
                preId,
                gaId,
                isOptOut,
                accessToken,
                nextElement.type,
                nextElement.priority,
                cookieStore.isDebug.flag,
                cookieStore.isDisabledLoginAuthWhenDebug.flag,
                CookieCallback(cookieStore, nextElement, gaId, isOptOut)
            )
        }

        // Reset the current priority and the requesting flag
        cookieStore.requestingPriority.errorCode = -1
        // Both flags are reset after every element, whether or not a request was sent.
        cookieStore.isRequesting.flag = false
        // A null poll ends the loop through break.
        nextElement = cookieStore.reqQueue.queue.poll() as RequestQueueElement? ?: break
    }
}
