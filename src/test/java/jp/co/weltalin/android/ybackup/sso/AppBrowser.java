package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;

import app.security.CookieHelper;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.sso.IssueCookieActivity;
import resources.IdRes;

import static org.robolectric.Shadows.shadowOf;

/**
 * The browser of the login SDK's hidden WebViews (prompt=none) and custom tabs: it carries the app's
 * cookies, as the WebView shares them, and shows no login form.
 */
final class AppBrowser {

    private AppBrowser() {
    }

    /** Logs yid in through the app (support.Login) and has the SDK issue its login cookies (IssueCookieActivity). */
    static void logInWithCookies(String yid) {
        Login.logIn(yid);
        Activity cookies = Login.open(new Intent(RuntimeEnvironment.getApplication(), IssueCookieActivity.class));
        Login.waitFor(cookies::isFinishing);
    }

    /** GETs url with the app's cookies and follows the redirects; returns the first address outside http(s). */
    static String follow(String url) {
        String cookies = CookieHelper.getServiceCookie(RuntimeEnvironment.getApplication());
        for (int hop = 0; hop < 20 && (url.startsWith("http:") || url.startsWith("https:")); hop++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                if (cookies != null) {
                    c.setRequestProperty("Cookie", cookies);
                }
                String location = c.getHeaderField("Location");
                if (location == null) {
                    throw new AssertionError("no redirect from " + url + ": " + c.getResponseCode());
                }
                url = URI.create(url).resolve(location).toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    /** Plays the hidden WebView of sdkScreen: follows the address it loads and hands the app's redirect to its client. */
    static void answerHiddenWebView(Activity sdkScreen) {
        Login.waitFor(() -> webView(sdkScreen) != null && shadowOf(webView(sdkScreen)).getLastLoadedUrl() != null);
        WebView webView = webView(sdkScreen);
        String redirect = follow(shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(webView, redirect)) {
            client.onPageStarted(webView, redirect, null);
        }
        Login.idle();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(IdRes.webView);
    }
}
