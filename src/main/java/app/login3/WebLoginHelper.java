/*
 * Drives a login in an offscreen WebView and reports the outcome through LoginCallback. In logout
 * mode startLogin only clears cookies and reports success. Otherwise it loads the built login URL
 * and arms a delayed timeout on a Handler. The WebViewClient callbacks race that timeout: reaching
 * the done URL reports success, while a main-frame load error or an SSL error that SslErrorPolicy
 * does not ignore reports failure. A shared CompletionFlag lets only the first of these report.
 */
package app.login3;

import app.login.SslErrorPolicy;
import app.prefs.ServerUrl;
import app.security.CookieHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.weltalin.yconnect.YJLoginManager;

public final class WebLoginHelper {
    /**
     * Always takes the loading path, never the cookie-clearing shortcut.
     */
    public static void loginWithWebView(Context context, LoginCallback callback) {
        startLogin(context, callback, false);
    }

    /**
     * With logout true, onLoginSucceeded fires synchronously before this returns and nothing is
     * loaded. Otherwise results arrive later from the Handler or WebView callbacks, and a null
     * callback is allowed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void startLogin(final Context context, final LoginCallback callback, boolean logout) {
        if (logout) {
            CookieHelper.clearCookies(context);
            if (callback != null) {
                callback.onLoginSucceeded();
            }
            return;
        }

        // Whichever path sets this first owns the single report; later paths see it set and
        // return.
        final CompletionFlag completionFlag = new CompletionFlag();
        completionFlag.setFinished(false);

        final WebView webView = new WebView(context);
        CookieHelper.setThirdPartyCookies(webView, true);
        webView.resumeTimers();
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);

        final Runnable timeoutMonitor = new Runnable() {
            @Override
            public void run() {
                // On timeout the result depends on YJLoginManager.isCarrierAvailable(context): true reports
                // failure, false reports success.
                if (!completionFlag.isFinished()) {
                    completionFlag.setFinished(true);
                    webView.stopLoading();
                    if (YJLoginManager.isCarrierAvailable(context)) {
                        if (callback != null) {
                            callback.onLoginFailed();
                        }
                    } else {
                        if (callback != null) {
                            callback.onLoginSucceeded();
                        }
                    }
                    CookieHelper.flushCookies();
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so startLogin must run on a thread
        // that has one.
        final Handler handler = new Handler();
        // Finish via the timeout handling if the done page is not reached within 3 seconds.
        handler.postDelayed(timeoutMonitor, 3000);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is a prefix match, so any URL under the done path counts. This check and
                // shouldOverrideUrlLoading can both see one navigation, and the flag turns the
                // second into a no-op.
                if (url.startsWith("https://portal.example/done")) {
                    if (!completionFlag.isFinished()) {
                        handler.removeCallbacks(timeoutMonitor);
                        completionFlag.setFinished(true);

                        if (callback != null) {
                            callback.onLoginSucceeded();
                        }
                        CookieHelper.flushCookies();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (completionFlag.isFinished()) {
                    return;
                }
                handler.removeCallbacks(timeoutMonitor);
                completionFlag.setFinished(true);

                if (callback != null) {
                    callback.onLoginFailed();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
                // An ignored error leaves the flag and the timeout untouched, so the attempt can
                // still end by the done URL, another error or the timeout.
                if (SslErrorPolicy.isSslErrorIgnored(sslHandler)) {
                    return;
                }
                if (completionFlag.isFinished()) {
                    return;
                }
                handler.removeCallbacks(timeoutMonitor);
                completionFlag.setFinished(true);
                if (callback != null) {
                    callback.onLoginFailed();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://portal.example/done")) {
                    if (!completionFlag.isFinished()) {
                        handler.removeCallbacks(timeoutMonitor);
                        completionFlag.setFinished(true);

                        if (callback != null) {
                            callback.onLoginSucceeded();
                        }
                        CookieHelper.flushCookies();
                    }
                }

                // Returns the base answer, false, so the WebView still loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource and iframe errors are ignored; only a failed main page ends the
                // attempt.
                if (!request.isForMainFrame()) {
                    return;
                }
                if (completionFlag.isFinished()) {
                    return;
                }

                handler.removeCallbacks(timeoutMonitor);
                completionFlag.setFinished(true);
                if (callback != null) {
                    callback.onLoginFailed();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sends the request-based overload through the String version so both share the
                // done-URL check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });

        String uri = buildLoginUrl();
        webView.loadUrl(uri);
    }

    /**
     * Takes the scheme and authority from the fixed base, then sets path config/login and appends
     * .src, ckey (the YJLoginManager client id), logout and .direct in that order.
     * ServerUrl.rewrite then yields the string that startLogin loads.
     */
    private static String buildLoginUrl() {
        Uri uri = Uri.parse("https://login.example");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.authority(uri.getAuthority());
        builder.path("config/login");
        builder.appendQueryParameter(".src", "yconnect");
        builder.appendQueryParameter("ckey", YJLoginManager.getInstance().getClientId());
        builder.appendQueryParameter("logout", "1");
        builder.appendQueryParameter(".direct", "1");

        return ServerUrl.rewrite(builder.build().toString());
    }

    /**
     * A mutable holder is needed because the anonymous classes can capture only final locals, yet
     * they must share one changing finished state.
     */
    private static class CompletionFlag {
        private boolean finished;

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
