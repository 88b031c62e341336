/*
 * Handles the outcome of one cookie request and writes it to preferences and the WebView cookie
 * store. Success and refresh both record the ad-tracking preferences, keep any returned pre-ID,
 * save the returned cookies and set an expiry; they differ only in whether the request type is
 * cleared or recorded. Errors are logged, may clear cookies depending on the request type, and
 * usually still set an expiry.
 */
package app.cookie;

import android.util.Log;

import cookie.client.CookiePrefs;
import kotlin.jvm.internal.Intrinsics;

public final class CookieCallback implements ACookieListener {
    public final CookieStore2 cookieStore;
    public final RequestQueueElement initParam;
    public final String gaid;
    /**
     * Written as the limit-ad-tracking preference on every success and refresh.
     */
    public final boolean isDebug;

    public CookieCallback(CookieStore2 cookieStore, RequestQueueElement initParam, String gaid, boolean isDebug) {
        this.cookieStore = cookieStore;
        this.initParam = initParam;
        this.gaid = gaid;
        this.isDebug = isDebug;
    }

    @Override
    public final void onSuccess(ACookieResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");

        ((CookiePrefs) cookieStore.appPref).prepare(initParam.context);
        ((CookiePrefs) cookieStore.appPref).putString(initParam.context, "TYPE", null);
        ((CookiePrefs) cookieStore.appPref).putString(initParam.context, "GAID", gaid);
        ((CookiePrefs) cookieStore.appPref).putLimitAdTracking(initParam.context, isDebug);

        String preId = response.preId;
        // The pre-ID is written only when present, so a response without one leaves the previously
        // saved pre-ID in place.
        if (preId != null) {
            ((CookiePrefs) cookieStore.preIdPref).prepare(initParam.context);
            ((CookiePrefs) cookieStore.preIdPref).putString(initParam.context, "ACOOKIE_PRE_ID", preId);
        }

        Long expire = response.expire;
        // A rejected response clears the stored cookies and still sets a fallback expiry
        try {
            cookieStore.saveCookies(initParam.context, response.name, response.value, response.webview);
            // The server expiry wins; without it a random time 8 to 12 hours from now is used, for
            // example now=1000000 gives a value in 1028800..1043200.
            long expiry = expire != null ? expire.longValue() : CookieExpiry.computeExpiry();
            ((CookiePrefs) cookieStore.appPref).putExpire(initParam.context, expiry);
        } catch (Exception e) {
            cookieStore.clearCookies(initParam.context);
            ((CookiePrefs) cookieStore.appPref).putExpire(initParam.context, CookieExpiry.computeExpiry());
        }
    }

    @Override
    public final void onRefresh(ACookieResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");

        ((CookiePrefs) cookieStore.appPref).prepare(initParam.context);
        ((CookiePrefs) cookieStore.appPref).putType(initParam.context, initParam.type);
        ((CookiePrefs) cookieStore.appPref).putString(initParam.context, "GAID", gaid);
        ((CookiePrefs) cookieStore.appPref).putLimitAdTracking(initParam.context, isDebug);

        String preId = response.preId;
        if (preId != null) {
            ((CookiePrefs) cookieStore.preIdPref).prepare(initParam.context);
            ((CookiePrefs) cookieStore.preIdPref).putString(initParam.context, "ACOOKIE_PRE_ID", preId);
        }

        Long expire = response.expire;
        // A rejected response clears the stored cookies and still sets a fallback expiry
        try {
            cookieStore.saveCookies(initParam.context, response.name, response.value, response.webview);
            long expiry = expire != null ? expire.longValue() : CookieExpiry.computeExpiry();
            ((CookiePrefs) cookieStore.appPref).putExpire(initParam.context, expiry);
        } catch (Exception e) {
            cookieStore.clearCookies(initParam.context);
            ((CookiePrefs) cookieStore.appPref).putExpire(initParam.context, CookieExpiry.computeExpiry());
        }
    }

    @Override
    public final void onError(ACookieResponse response, ACookieError error) {
        // The response may be null here; only the error is required.
        Intrinsics.checkNotNullParameter(error, "error");

        String msg =
                "Failed to request A-Cookie. httpCode=" + error.httpResponseCode
                        + ", httpMsg=" + error.httpMessage
                        + ", aagCode=" + error.aagResponseCode
                        + ", aagMsg=" + error.aagMessage;

        Log.w("YJACookieLibrary", msg);

        ((CookiePrefs) cookieStore.appPref).putType(initParam.context, initParam.type);

        int type = initParam.type;
        // Types 1 and 2 drop the saved cookies after a failure, while type 0 keeps whatever was
        // stored.
        if (type == 1 || type == 2) {
            cookieStore.clearCookies(initParam.context);
        }

        Integer httpResponseCode = error.httpResponseCode;
        // An HTTP code of exactly -1 skips the expiry write and keeps the previous expiry; a null
        // code or any other code, such as 500, stores the response's expiry or the random 8 to 12
        // hour fallback.
        if (httpResponseCode == null || httpResponseCode.intValue() != -1) {
            long nowInterval;
            if (response == null) {
                nowInterval = CookieExpiry.computeExpiry();
            } else {
                Long expire = response.expire;
                nowInterval = expire != null ? expire.longValue() : CookieExpiry.computeExpiry();
            }
            ((CookiePrefs) cookieStore.appPref).putExpire(initParam.context, nowInterval);
        }

        // As on success, a pre-ID carried in an error response is still saved.
        if (response != null) {
            String preId = response.preId;
            if (preId != null) {
                ((CookiePrefs) cookieStore.preIdPref).prepare(initParam.context);
                ((CookiePrefs) cookieStore.preIdPref).putString(initParam.context, "ACOOKIE_PRE_ID", preId);
            }
        }
    }
}
