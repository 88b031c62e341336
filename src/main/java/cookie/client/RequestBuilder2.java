/*
 * Builds the GET request for an A-Cookie lookup. It picks the test or production host and the
 * app-id or access-token endpoint, then attaches identification headers: package name, cookie,
 * pre-id, gaid, opt-out flag, app, SDK and OS versions. Each header is echoed to the debug log as
 * it is set.
 */
package cookie.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import app.cookie.YjaLog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Request;

public abstract class RequestBuilder2 {
    public static Request buildRequest(Context context, String aCookie, String preId, String gaid, boolean optOut, String accessToken, int type, int priority, boolean isTest, boolean useAppIdInTest) throws MalformedURLException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gaid, "gaid");

        Request.Builder builder = new Request.Builder();
        // The same host value goes into the URL and the explicit Host header.
        String host = isTest ? "aag-test.example" : "aag-api.example";
        String path = "/v2/acookie/elookup";
        // Without an access token (or in test mode with the app id) the app id endpoint is used.
        if (isTest && useAppIdInTest || accessToken == null || accessToken.length() == 0) {
            path = "/v2/acookie/lookup";
        }

        // Test mode combined with useAppIdInTest forces the app-id path even when a token is
        // given.
        URL url = new URL("https", host, path);
        String requestUrl;
        if (isTest && useAppIdInTest || accessToken == null || accessToken.length() == 0) {
            // The app-id query carries appid; the token form omits it and relies on the
            // Authorization header added below.
            requestUrl = url + "?appid=YOUR_APP_ID&type=" + type + "&priority=" + priority + "&output=json";
        } else {
            requestUrl = url + "?type=" + type + "&priority=" + priority + "&output=json";
        }

        // Only the request URL passes through rewrite. The Host header and the logged URL keep the
        // unrewritten host.
        builder.url(app.prefs.ServerUrl.rewrite(requestUrl));
        YjaLog.logDebug("Request URL: " + requestUrl);
        builder.header("Host", host);
        YjaLog.logDebug("Host: " + host);
        String defaultUserAgent = WebSettings.getDefaultUserAgent(context);
        String userAgent = defaultUserAgent + " YJACookie-ANDROID/1.13.1";
        builder.header("User-Agent", userAgent);
        YjaLog.logDebug("User-Agent: " + userAgent);
        builder.header("X-Z-Appname", context.getPackageName());
        YjaLog.logDebug("X-Z-Appname: " + context.getPackageName());
        // A null cookie becomes an empty string, so the cookie header is always sent.
        if (aCookie == null) {
            aCookie = "";
        }

        builder.header("X-Z-YahooJ-A-Cookie", aCookie);
        YjaLog.logDebug("X-Z-YahooJ-A-Cookie: " + aCookie);
        // The pre-id header is sent only when a pre-id exists; an empty string is still sent.
        if (preId != null) {
            builder.header("X-Z-YahooJ-A-Cookie-Pre-Id", preId);
            YjaLog.logDebug("X-Z-YahooJ-A-Cookie-Pre-Id: " + preId);
        }

        builder.header("X-Z-Ifa", gaid);
        YjaLog.logDebug("X-Z-Ifa: " + gaid);
        builder.header("X-Z-Optout", String.valueOf(optOut));
        YjaLog.logDebug("X-Z-Optout: " + optOut);
        // This condition is the exact negation of the endpoint test above, so Authorization is
        // sent only on the elookup path.
        if ((!isTest || !useAppIdInTest) && accessToken != null && accessToken.length() != 0) {
            String authorization = "Bearer " + accessToken;
            builder.header("Authorization", authorization);
            // Only the start of the header is logged, padded with '*'.
            YjaLog.logDebug("Authorization: " + StringsKt.padEnd(StringsKt.take(authorization, 12), Math.max(0, accessToken.length() - 12), '*'));
        }

        // A missing versionName or an unknown package leaves the app version header as an empty
        // string.
        String appVersion = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                appVersion = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        builder.header("X-Z-Appversion", appVersion);
        String appVersionMessage = "X-Z-Appversion: " + appVersion;
        Intrinsics.checkNotNullParameter(appVersionMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", appVersionMessage);
        }

        builder.header("X-Z-Sdkversion", "1.13.1");
        String sdkVersionMessage = "X-Z-Sdkversion: 1.13.1";
        Intrinsics.checkNotNullParameter(sdkVersionMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", sdkVersionMessage);
        }

        builder.header("X-Z-Os", "Android");
        String osMessage = "X-Z-Os: Android";
        Intrinsics.checkNotNullParameter(osMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", osMessage);
        }

        // A null or empty OS release string is sent as "1.0".
        String releaseVersion = Build.VERSION.RELEASE;
        if (releaseVersion != null && releaseVersion.length() != 0) {
            Intrinsics.checkNotNullExpressionValue(releaseVersion, "releaseVersion");
        } else {
            releaseVersion = "1.0";
        }

        builder.header("X-Z-Osversion", releaseVersion);
        String osVersionMessage = "X-Z-Osversion: " + releaseVersion;
        Intrinsics.checkNotNullParameter(osVersionMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", osVersionMessage);
        }

        builder.get();
        Request request = builder.build();
        Intrinsics.checkNotNullExpressionValue(request, "request.build()");
        return request;
    }
}
