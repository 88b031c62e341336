/*
 * Holds the stores and helpers that A-Cookie results are written through. saveCookies records a
 * cookie name, value and WebView cookie list, and clearCookies removes them from both the
 * preferences and the WebView cookie jar. ACookieCallback calls these two methods through its
 * handler and also writes directly to appPref and preIdPref.
 */
package app.cookie;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.CookieRemover;
import cookie.client.ContextHolder;
import cookie.client.DeviceIdProvider;
import cookie.client.ErrorCodeHolder;
import cookie.client.FlagHolderOne;
import cookie.client.FlagHolderThree;
import cookie.client.FlagHolderTwo;
import cookie.client.LoginTokenProvider;
import cookie.client.QueueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AcookieWriter {

    public final ContextHolder appContext;
    public final AckRequestSender ackRequest;
    /**
     * Receives TYPE, GAID, the ad-tracking flag and EXPIRE from ACookieCallback, and ACOOKIE_NAME,
     * ACOOKIE_VALUE and COOKIES from the methods below.
     */
    public final CookieStore appPref;
    /**
     * Separate store used for ACOOKIE_PRE_ID.
     */
    public final CookieStore preIdPref;
    public final CookieRemover wvCookie;
    public final QueueHolder reqQueue;
    public final DeviceIdProvider gaidInfo;
    public final FlagHolderThree isRequesting;
    public final ErrorCodeHolder requestingPriority;
    public final LoginTokenSource loginAccessToken;
    public final FlagHolderOne isDebug;
    public final FlagHolderTwo isDisabledLoginAuthWhenDebug;

    public AcookieWriter(
            ContextHolder appContext,
            CookieClient ackRequest,
            CookiePrefs appPref,
            CookiePrefs preIdPref,
            CookieRemover wvCookie,
            QueueHolder reqQueue,
            DeviceIdProvider gaidInfo,
            FlagHolderThree isRequesting,
            ErrorCodeHolder requestingPriority,
            LoginTokenProvider loginAccessToken,
            FlagHolderOne isDebug,
            FlagHolderTwo isDisabledLoginAuthWhenDebug
    ) {
        this.appContext = appContext;
        this.ackRequest = ackRequest;
        this.appPref = appPref;
        this.preIdPref = preIdPref;
        this.wvCookie = wvCookie;
        this.reqQueue = reqQueue;
        this.gaidInfo = gaidInfo;
        this.isRequesting = isRequesting;
        this.requestingPriority = requestingPriority;
        this.loginAccessToken = loginAccessToken;
        this.isDebug = isDebug;
        this.isDisabledLoginAuthWhenDebug = isDisabledLoginAuthWhenDebug;
    }

    /**
     * Name, value and list are checked in that order with a write after each, so a throw on an
     * empty value leaves the new name stored; ACookieCallback catches the throw and clears
     * everything.
     */
    public final void saveCookies(Context context, String aCookieName, String aCookieValue, List<String> webviewCookies) {
        if (aCookieName == null || aCookieName.length() == 0) {
            throw new NullPointerException();
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", aCookieName);

        if (aCookieValue == null || aCookieValue.length() == 0) {
            throw new NullPointerException();
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", aCookieValue);

        if (webviewCookies == null || webviewCookies.isEmpty()) {
            throw new NullPointerException();
        }

        // Accepting is re-enabled before each setCookie; a failure is logged and the loop moves
        // on, and that cookie is still merged into the stored list below.
        for (final String webviewCookie : webviewCookies) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie("https://www.portal.example/", webviewCookie);
            } catch (Exception e) {
                Log.e("YJACookieLibrary", "Failed to set Cookie.");
            }
        }

        // Stored entries that no new cookie matches are kept, so COOKIES grows with each new
        // cookie kind saved until clearCookies runs.
        final ArrayList<String> storeWebviewCookies = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null));

        // replace a stored cookie of the same kind or append a new one
        for (final String webviewCookie : webviewCookies) {
            final int i = CookieUtil.indexOfCookie(storeWebviewCookies, webviewCookie);
            if (i == -1) {
                storeWebviewCookies.add(webviewCookie);
            } else {
                storeWebviewCookies.set(i, webviewCookie);
            }
        }

        final String json = CookieUtil.toJsonString(storeWebviewCookies);

        // Skips the write for a null or empty JSON string, keeping the old list.
        if (json != null && json.length() != 0) {
            ((CookiePrefs) this.appPref).putString(context, "COOKIES", json);
        }
    }

    /**
     * ACookieCallback runs this on errors for types 1 and 2 and whenever saving fails; it works
     * from the stored list, so WebView cookies never recorded under COOKIES are not removed.
     */
    public final void clearCookies(Context context) {
        // A-Cookie
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", null);
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", null);

        final ArrayList<String> storedWebviewCookies = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null));
        for (final String storedWebviewCookie : storedWebviewCookies) {

            final Map<String, String> cookie = CookieUtil.parseCookie(storedWebviewCookie);

            final String name = cookie.get("name");
            final String domain = cookie.get("domain");
            final String path = cookie.get("path");

            // Missing attributes become empty strings; each failed removal is logged and the rest
            // continue.
            try {
                // remove WebviewCookie
                CookieRemover.removeCookie(name != null ? name : "", domain != null ? domain : "", path != null ? path : "");
            } catch (Exception ex) {
                final String msg = "Failed to save cookies.";
                Log.w("YJACookieLibrary", msg);
            }
        }

        // COOKIES store
        ((CookiePrefs) this.appPref).putString(context, "COOKIES", null);
    }
}
