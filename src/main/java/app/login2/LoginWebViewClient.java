/*
 * Drives the hidden login WebView to one outcome: success when a page starts at the custom URI
 * scheme and parses into an AuthorizationResult, or failure on any page, resource or SSL error, or
 * when 10 seconds pass without an outcome. The finished flag is shared by the timeout task and
 * every hook; each outcome path sets it before or while reporting and each hook checks it first,
 * so only the first outcome reaches the callback.
 */
package app.login2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.Logger;
import app.login.SslErrorPolicy;
import app.security.TokenStore;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

class LoginWebViewClient extends WebViewClient {
    private YJLoginManager loginManager = YJLoginManager.getInstance();
    private LoginCallback callback;
    private boolean finished;
    /**
     * Runs on the constructing thread's looper 10 seconds after construction; it does nothing if
     * finished is already set, otherwise it reports a null error.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                finished = true;
                Logger.error(TAG, "An unexpected error or timeout erorr has occurred.");
                notifyError(null);
            }
        }
    };

    private static final String TAG = "d";

    /**
     * コンストラクタ
     *
     * @param callback Callbackインターフェース
     */
    public LoginWebViewClient(LoginCallback callback) {
        this.callback = callback;
        finished = false;
        // 一定時間内に完了しなければエラーとして処理を打ち切る
        new Handler().postDelayed(this.timeoutTask, 10 * 1000);
    }

    /**
     * Leaves finished to the caller, which sets it before parsing; the callback is dropped after
     * this single report.
     */
    private void notifySuccess(AuthorizationResult authorizationResult) {
        callback.onAuthorizationSuccess(authorizationResult);
        callback = null;
    }

    private void notifyError(String s) {
        // Set here so the timeout task and the other hooks stand down after any error.
        finished = true;
        callback.onAuthorizationError(s);
        callback = null;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // グラントURLであればstopLoadingする
        if ( url.startsWith("https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/grant") ) {
            webView.stopLoading();
        }
        if ( finished ) {
            webView.stopLoading();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Only the first custom-scheme page start is parsed; a failed parse is reported as the
        // AuthorizationException's error string.
        String customScheme = loginManager.getCustomUriScheme();
        if ( customScheme != null && url.startsWith(customScheme) && !finished ) {
            finished = true;

            try {
                String nonce = TokenStore.getAccessToken();
                AuthorizationResult result = LoginFragment.parseAuthorizationResult(Uri.parse(url), customScheme, nonce);
                notifySuccess(result);
            } catch (AuthorizationException e) {
                notifyError(e.getError());
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // 既に終了されている場合は通知を行わない
        if ( finished ) {
            return;
        }

        // Any page error after the flow starts ends it with a null error; there is no retry or
        // error view here.
        notifyError(null);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 既に終了されている場合は通知を行わない
        if ( finished ) {
            return;
        }

        // SslErrorPolicyで処理された場合は何もしない
        if (SslErrorPolicy.isSslErrorIgnored(handler)) {
            return;
        }

        notifyError(null);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // 既に終了されている場合は通知を行わない
        if ( finished ) {
            return;
        }

        // This overload does not check the frame, so a failed image or script also ends the whole
        // flow with a null error.
        notifyError(null);
    }
}
