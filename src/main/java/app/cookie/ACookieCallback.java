/*
 * Handles the outcome of one A-Cookie request and records it through an AcookieWriter. The
 * writer's appPref holds TYPE, GAID, the ad-tracking flag and the expiry, its preIdPref holds the
 * pre-id, and its saveCookies and clearCookies keep the stored cookies and the WebView cookies in
 * step. Each instance is bound to one queued request element, plus the gaid and ad-tracking flag
 * sent with that request. Success and refresh both save the returned cookies; they differ only in
 * whether the TYPE entry is cleared or set to the element's type.
 */
package app.cookie;

import android.content.Context;
import android.util.Log;

import cookie.client.CookiePrefs;

import java.util.List;

public final class ACookieCallback implements ACookieListener {
    public final AcookieWriter handler;
    public final RequestQueueElement element;
    /**
     * Sent with the request; it is stored under GAID only after a success or refresh, never on
     * error.
     */
    public final String gaid;
    public final boolean limitAdTracking;

    public ACookieCallback(AcookieWriter handler, RequestQueueElement element, String gaid, boolean limitAdTracking) {
        this.handler = handler;
        this.element = element;
        this.gaid = gaid;
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * On failure the element's type is always stored, so a later read shows which request type
     * failed; response may be null here, unlike in the other two callbacks.
     */
    @Override
    public void onError(final ACookieResponse response, final ACookieError error) {
        // A-Cookie Request Error
        String msg = "Failed to request A-Cookie. " +
                "httpCode=" + error.httpResponseCode + ", " +
                "httpMsg=" + error.httpMessage + ", " +
                "aagCode=" + error.aagResponseCode + ", " +
                "aagMsg=" + error.aagMessage;
        Log.w("YJACookieLibrary", msg);

        ((CookiePrefs) this.handler.appPref).putType(this.element.context, this.element.type);

        // Types 1 and 2 drop the stored A-Cookie and the WebView cookies; other types keep them.
        if (this.element.type == 1 || this.element.type == 2) {
            handler.clearCookies(this.element.context);
        }

        // An expiry is written unless the HTTP code is exactly -1; a null code is treated as a
        // real failure and still writes one.
        if ((error.httpResponseCode == null || error.httpResponseCode != -1)) {
            // Uses the response's expire when both the response and expire are non-null, otherwise
            // CookieExpiry.computeExpiry().
            final long oldExpire = response == null ? CookieExpiry.computeExpiry() : response.expire != null ? response.expire : CookieExpiry.computeExpiry();
            ((CookiePrefs) this.handler.appPref).putExpire(this.element.context, oldExpire);
        }

        // A pre-id carried by an error response is still kept in its own store for the next
        // request.
        if (response != null) {
            final String preId = response.preId;
            if (preId != null) {
                final AcookieWriter handler = this.handler;
                final RequestQueueElement element = this.element;
                ((CookiePrefs) handler.preIdPref).prepare(element.context);
                ((CookiePrefs) handler.preIdPref).putString(element.context, "ACOOKIE_PRE_ID", preId);
            }
        }
    }

    /**
     * Clears TYPE, then records the gaid and ad-tracking flag; response must be non-null, since
     * its fields are read without a check.
     */
    @Override
    public void onSuccess(final ACookieResponse response) {
        ((CookiePrefs) this.handler.appPref).prepare(this.element.context);
        ((CookiePrefs) this.handler.appPref).putString(this.element.context, "TYPE", null);

        ((CookiePrefs) this.handler.appPref).putString(this.element.context, "GAID", this.gaid);

        ((CookiePrefs) this.handler.appPref).putLimitAdTracking(this.element.context, this.limitAdTracking);

        if (response.preId != null) {
            final String preId = response.preId;
            final AcookieWriter handler = this.handler;
            final RequestQueueElement element = this.element;
            ((CookiePrefs) handler.preIdPref).prepare(element.context);
            ((CookiePrefs) handler.preIdPref).putString(element.context, "ACOOKIE_PRE_ID", preId);
        }

        final AcookieWriter handler = this.handler;
        final Context context = this.element.context;
        final String aCookieName = response.name;
        final String aCookieValue = response.value;
        final List<String> webviewCookie = response.webview;
        final Long expire = response.expire;
        // If saveCookies throws, for example on an empty name, value or WebView list, everything
        // is cleared and a computed expiry replaces the server's.
        try {
            handler.saveCookies(context, aCookieName, aCookieValue, webviewCookie);

            final long oldExpire = expire != null ? expire : CookieExpiry.computeExpiry();
            ((CookiePrefs) handler.appPref).putExpire(context, oldExpire);

        } catch (Exception e) {
            handler.clearCookies(context);

            final long oldExpire = CookieExpiry.computeExpiry();
            ((CookiePrefs) handler.appPref).putExpire(context, oldExpire);
        }
    }

    /**
     * Same steps as onSuccess, except that TYPE is set to the element's type instead of being
     * cleared.
     */
    @Override
    public void onRefresh(ACookieResponse response) {
        ((CookiePrefs) this.handler.appPref).prepare(this.element.context);
        ((CookiePrefs) this.handler.appPref).putType(this.element.context, this.element.type);

        ((CookiePrefs) this.handler.appPref).putString(this.element.context, "GAID", this.gaid);

        ((CookiePrefs) this.handler.appPref).putLimitAdTracking(this.element.context, this.limitAdTracking);

        if (response.preId != null) {
            final String preId = response.preId;
            final AcookieWriter handler = this.handler;
            final RequestQueueElement element = this.element;
            ((CookiePrefs) handler.preIdPref).prepare(element.context);
            ((CookiePrefs) handler.preIdPref).putString(element.context, "ACOOKIE_PRE_ID", preId);
        }

        final AcookieWriter handler = this.handler;
        final Context context = this.element.context;
        final String aCookieName = response.name;
        final String aCookieValue = response.value;
        final List<String> webviewCookie = response.webview;
        final Long expire = response.expire;
        // A failure here also clears the cookies, so a refresh can end with no cookie stored at
        // all.
        try {
            handler.saveCookies(context, aCookieName, aCookieValue, webviewCookie);

            final long oldExpire = expire != null ? expire : CookieExpiry.computeExpiry();
            ((CookiePrefs) handler.appPref).putExpire(context, oldExpire);

        } catch (Exception e) {
            handler.clearCookies(context);

            final long oldExpire = CookieExpiry.computeExpiry();
            ((CookiePrefs) handler.appPref).putExpire(context, oldExpire);
        }

    }
}
