/*
 * Deletes a named cookie from the WebView cookie store by writing an empty, already expired cookie
 * with the given domain and path.
 */
package cookie.client;

import android.util.Log;
import android.webkit.CookieManager;

import kotlin.jvm.internal.Intrinsics;

public final class CookieRemover {
    public static void removeCookie(String name, String domain, String path) {
        String url = "https://www.portal.example/";
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(path, "path");

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            Intrinsics.checkNotNullExpressionValue(cookieManager, "getInstance()");
            // CookieManager is a process-wide singleton, so enabling acceptance here affects every
            // WebView in the app.
            cookieManager.setAcceptCookie(true);
            // An empty value with an expiry date in the past deletes the cookie.
            String cookie = name + "=; Expires=Wed, 1 Jan 2020 00:00:00 GMT; Domain=" + domain + "; Path=" + path;
            // The cookie is always written against the fixed portal URL, whichever domain is
            // passed in.
            cookieManager.setCookie("https://www.portal.example/", cookie);
        } catch (Exception e) {
            // Any failure is only logged as an error; callers get no signal that removal failed.
            String message = "Failed to remove Cookie.";
            Intrinsics.checkNotNullParameter(message, "msg");
            Log.e("YJACookieLibrary", message);
        }
    }
}
