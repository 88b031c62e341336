/*
 * Holds the request's collaborators and the two cookie operations used by the response callback:
 * saving a server-issued cookie and clearing it again. Saving writes the name and value to
 * preferences, pushes each WebView cookie string into the platform CookieManager, and merges those
 * strings into a JSON list kept under COOKIES. Clearing reads that same list to remove each cookie
 * by name, domain and path, then erases the list, so the stored list is what makes later removal
 * possible.
 */
package app.cookie;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cookie.client.ContextHolder;
import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.CookieRemover;
import cookie.client.DeviceIdProvider;
import cookie.client.ErrorCodeHolder;
import cookie.client.FlagHolderOne;
import cookie.client.FlagHolderThree;
import cookie.client.FlagHolderTwo;
import cookie.client.LoginTokenProvider;
import cookie.client.QueueHolder;
import kotlin.jvm.internal.Intrinsics;

public final class CookieStore2 {
    public final ContextHolder appContext;
    public final AckRequestSender ackRequest;
    /**
     * Preferences holding ACOOKIE_NAME, ACOOKIE_VALUE and the COOKIES JSON list that the two
     * methods below read and write.
     */
    public final CookieStore appPref;
    public final CookieStore preIdPref;
    public final FlagHolderTwo isDisabledLoginAuthWhenDebug;
    public final CookieRemover wvCookie;
    public final QueueHolder reqQueue;
    public final DeviceIdProvider gaidInfo;
    public final FlagHolderThree isRequesting;
    public final ErrorCodeHolder requestingPriority;
    public final LoginTokenSource loginAccessToken;
    public final FlagHolderOne isDebug;

    public CookieStore2(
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
            FlagHolderTwo isDisabledLoginAuthWhenDebug) {

        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(ackRequest, "ackRequest");
        Intrinsics.checkNotNullParameter(appPref, "appPref");
        Intrinsics.checkNotNullParameter(preIdPref, "preIdPref");
        Intrinsics.checkNotNullParameter(wvCookie, "wvCookie");
        Intrinsics.checkNotNullParameter(reqQueue, "reqQueue");
        Intrinsics.checkNotNullParameter(gaidInfo, "gaidInfo");
        Intrinsics.checkNotNullParameter(isRequesting, "isRequesting");
        Intrinsics.checkNotNullParameter(requestingPriority, "requestingPriority");
        Intrinsics.checkNotNullParameter(loginAccessToken, "loginAccessToken");
        Intrinsics.checkNotNullParameter(isDebug, "isDebug");
        Intrinsics.checkNotNullParameter(isDisabledLoginAuthWhenDebug, "isDisabledLoginAuthWhenDebug");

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
     * Name and value are cleared first; the COOKIES list is read before it is nulled at the end,
     * since it is the only record of which cookies to remove.
     */
    public final void clearCookies(Context context) {
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", null);
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", null);
        Iterator iterator = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null)).iterator();

        while (iterator.hasNext()) {
            Map cookieObj = CookieUtil.parseCookie((String) iterator.next());
            String name = (String) cookieObj.get("name");
            // A missing entry becomes an empty string before removal.
            if (name == null) {
                name = "";
            }

            String domain = (String) cookieObj.get("domain");
            if (domain == null) {
                domain = "";
            }

            String path = (String) cookieObj.get("path");
            if (path == null) {
                path = "";
            }

            // A failed removal is logged and the loop moves on, so one bad cookie stops neither
            // the others nor the final clearing of COOKIES.
            try {
                CookieRemover.removeCookie(name, domain, path);
            } catch (Exception e) {
                Intrinsics.checkNotNullParameter("Failed to save cookies.", "msg");
                Log.w("YJACookieLibrary", "Failed to save cookies.");
            }
        }

        ((CookiePrefs) this.appPref).putString(context, "COOKIES", null);
    }

    public final void saveCookies(Context context, String name, String value, List webview) {
        // Missing values end in a NullPointerException that the caller handles
        if (name == null || name.length() == 0) {
            throw null;
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", name);

        if (value == null || value.length() == 0) {
            throw null;
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", value);

        if (webview == null || webview.isEmpty()) {
            throw null;
        }

        // Each string is set separately against the same fixed URL; a failure is logged and the
        // remaining strings are still tried.
        for (String cookie : (List<String>) webview) {
            try {
                CookieManager instance = CookieManager.getInstance();
                Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
                instance.setAcceptCookie(true);
                instance.setCookie("https://www.portal.example/", cookie);
            } catch (Exception e) {
                Log.e("YJACookieLibrary", "Failed to set Cookie.");
            }
        }

        // Merge step: a new string replaces the stored entry with the same name, domain and path,
        // otherwise it is appended. Example: stored ["a=1; Path=/"] plus webview ["a=2; Path=/",
        // "b=3"] gives ["a=2; Path=/", "b=3"].
        ArrayList cookiesList = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null));
        for (String setCookie : (List<String>) webview) {
            int index = CookieUtil.indexOfCookie(cookiesList, setCookie);
            if (index == -1) {
                cookiesList.add(setCookie);
            } else {
                cookiesList.set(index, setCookie);
            }
        }

        String cookies = CookieUtil.toJsonString(cookiesList);
        // toJsonString returns null when serialization fails, and in that case the previously
        // stored list is left as it was.
        if (!(cookies == null || cookies.length() == 0)) {
            ((CookiePrefs) this.appPref).putString(context, "COOKIES", cookies);
        }
    }
}
