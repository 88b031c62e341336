/*
 * Takes the outcome of one A-Cookie request and writes it into the client's preferences. On an
 * error it logs the failure and records the request type. It clears cookies for types 1 and 2, and
 * it stores an expiry unless the HTTP code is -1. On success or refresh it stores the advertising
 * ID and opt-out that were sent along with the returned cookies; success clears the stored type,
 * while refresh keeps it. Every path stores a returned pre-ID.
 */
package app.cookie;

import android.content.Context;
import android.util.Log;

import cookie.client.CookiePrefs;
import kotlin.jvm.internal.Intrinsics;

public final class CookieResponseHandler implements ACookieListener {

    /**
     * The queued request this handler answers; its context is used for every preference write and
     * its type decides what gets stored.
     */
    public final RequestQueueElement element;

    /**
     * The advertising ID and opt-out as they were when the request was built, not as they are when
     * the response arrives.
     */
    public final String gaid;
    public final boolean optOut;

    public final AcookieClient client;

    public CookieResponseHandler(AcookieClient acookieClient, RequestQueueElement requestQueueElement, String gaid, boolean optOut) {
        this.client = acookieClient;
        this.element = requestQueueElement;
        this.gaid = gaid;
        this.optOut = optOut;
    }

    @Override
    public final void onError(ACookieResponse response, ACookieError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        String msg = "Failed to request A-Cookie. httpCode=" + error.httpResponseCode + ", httpMsg=" + error.httpMessage + ", aagCode=" + error.aagResponseCode + ", aagMsg=" + error.aagMessage;
        Intrinsics.checkNotNullParameter(msg, "msg");
        Log.w("YJACookieLibrary", msg);
        ((CookiePrefs) this.client.appPref).putType(this.element.context, this.element.type);
        int type = this.element.type;
        // Only types 1 and 2 lose their stored cookies on error; for type 0 the existing cookies
        // are kept.
        if (type == 1 || type == 2) {
            this.client.clearCookies(this.element.context);
        }
        Integer code = error.httpResponseCode;
        // An HTTP code of exactly -1 writes no expiry at all; any other code, or none, stores the
        // response's expiry, or the computed default when there is no response or it carries no
        // expiry.
        if (code == null || code.intValue() != -1) {
            if (response == null) {
                long expire = CookieExpiry.computeExpiry();
                ((CookiePrefs) this.client.appPref).putExpire(this.element.context, expire);
            } else {
                Long responseExpire = response.expire;
                if (responseExpire != null) {
                    long expire2 = responseExpire.longValue();
                    ((CookiePrefs) this.client.appPref).putExpire(this.element.context, expire2);
                } else {
                    long expire3 = CookieExpiry.computeExpiry();
                    ((CookiePrefs) this.client.appPref).putExpire(this.element.context, expire3);
                }
            }
        }
        // A pre-ID in an error response still replaces the stored one.
        if (response != null) {
            String preId = response.preId;
            if (preId != null) {
                AcookieClient acookieClient = this.client;
                RequestQueueElement requestQueueElement = this.element;
                ((CookiePrefs) acookieClient.preIdPref).prepare(requestQueueElement.context);
                ((CookiePrefs) acookieClient.preIdPref).putString(requestQueueElement.context, "ACOOKIE_PRE_ID", preId);
            }
        }
    }

    @Override
    public final void onSuccess(ACookieResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        ((CookiePrefs) this.client.appPref).prepare(this.element.context);
        ((CookiePrefs) this.client.appPref).putString(this.element.context, "TYPE", null);
        ((CookiePrefs) this.client.appPref).putString(this.element.context, "GAID", this.gaid);
        ((CookiePrefs) this.client.appPref).putLimitAdTracking(this.element.context, this.optOut);
        String preId = response.preId;
        if (preId != null) {
            AcookieClient acookieClient = this.client;
            RequestQueueElement requestQueueElement = this.element;
            ((CookiePrefs) acookieClient.preIdPref).prepare(requestQueueElement.context);
            ((CookiePrefs) acookieClient.preIdPref).putString(requestQueueElement.context, "ACOOKIE_PRE_ID", preId);
        }
        storeCookies(response);
    }

    @Override
    public final void onRefresh(ACookieResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        ((CookiePrefs) this.client.appPref).prepare(this.element.context);
        ((CookiePrefs) this.client.appPref).putType(this.element.context, this.element.type);
        ((CookiePrefs) this.client.appPref).putString(this.element.context, "GAID", this.gaid);
        ((CookiePrefs) this.client.appPref).putLimitAdTracking(this.element.context, this.optOut);
        String preId = response.preId;
        if (preId != null) {
            AcookieClient acookieClient = this.client;
            RequestQueueElement requestQueueElement = this.element;
            ((CookiePrefs) acookieClient.preIdPref).prepare(requestQueueElement.context);
            ((CookiePrefs) acookieClient.preIdPref).putString(requestQueueElement.context, "ACOOKIE_PRE_ID", preId);
        }
        storeCookies(response);
    }

    /**
     * Saves the cookie name, value and webview data, then stores the response's expiry, or the
     * computed default when the response has none; for example a null expire means computeExpiry
     * decides the expiry.
     */
    private void storeCookies(ACookieResponse response) {
        AcookieClient acookieClient = this.client;
        Context context = this.element.context;
        Long responseExpire = response.expire;
        try {
            acookieClient.saveCookies(context, response.name, response.value, response.webview);
            if (responseExpire != null) {
                long expire = responseExpire.longValue();
                ((CookiePrefs) acookieClient.appPref).putExpire(context, expire);
            } else {
                long expire2 = CookieExpiry.computeExpiry();
                ((CookiePrefs) acookieClient.appPref).putExpire(context, expire2);
            }
        } catch (Exception e) {
            // cookies could not be stored: drop them and fall back to the default expiry
            acookieClient.clearCookies(context);
            long expire3 = CookieExpiry.computeExpiry();
            ((CookiePrefs) acookieClient.appPref).putExpire(context, expire3);
        }
    }
}
