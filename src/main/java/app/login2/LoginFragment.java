/*
 * Holds the hidden-WebView variant of the login flow and the redirect parser both flows share.
 * loadAuthorizationPage sets the login layout on a given activity, attaches a LoginWebViewClient
 * bound to the stored callback and loads the URI with the WebView hidden, so the client's redirect
 * and error hooks alone decide the outcome. parseAuthorizationResult is static and
 * AuthWebController calls it as well.
 */
package app.login2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import auth.yconnect.CodeAuthResponse;
import app.helpers.Logger;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;
import resources.IdRes;
import resources.LayoutIds;
import app.security.CookieHelper;
import util.UserAgentUtil;

/**
 * ログイン用WebViewを扱うActivity
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginFragment extends FragmentActivity {
    private LoginCallback callback;

    private static final String TAG = "b";

    /**
     * コンストラクタ
     * @param callback Callbackインターフェース
     */
    public LoginFragment(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * 認証結果の取得
     * @param uri          リダイレクトされたUri
     * @param customScheme アプリ指定のカスタムURI
     * @param nonce        リプレイアタックを防ぐための文字列
     * @return 認証結果
     * @throws AuthorizationException 認証例外
     */
    public static AuthorizationResult parseAuthorizationResult(Uri uri, String customScheme, String nonce) throws AuthorizationException {
        // CodeAuthResponse checks the redirect against the custom scheme and nonce and throws
        // AuthorizationException when they do not match; the result carries the code, ID token and
        // service URL.
        CodeAuthResponse response = new CodeAuthResponse(uri, customScheme, nonce);
        String code = response.getCode();
        String idToken = response.getIdToken();
        String webAppUrl = response.getServiceUrl();
        return new AuthorizationResult(code, idToken, webAppUrl);
    }

    /**
     * コールバック参照をクリアする.
     */
    public void clearCallback() {
        this.callback = null;
    }

    /**
     * OAuth2.0認証実行
     */
    public void loadAuthorizationPage(Activity activity, Uri uri) {
        activity.setContentView(LayoutIds.loginWebView);
        // The client is built before the WebView lookup, and its constructor already starts the
        // 10-second timeout.
        WebViewClient webViewClient = new LoginWebViewClient(callback);
        WebView webView = activity.findViewById(IdRes.webView);
        if (null == webView) {
            Logger.error(TAG, "webView is null");
            // No client is attached on this path, so the error goes straight to the callback.
            callback.onAuthorizationError(null);
            return;
        }
        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(activity));
        // Hidden because the user never interacts with this page; only its redirects matter.
        webView.setVisibility(View.GONE);
        webView.loadUrl(uri.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This WebView is only used for setup: it turns on third-party cookies and resumes the
        // process-wide WebView timers, and it is never placed in a layout.
        WebView webView = new WebView(this);
        CookieHelper.setThirdPartyCookies(webView, true);
        webView.resumeTimers();
    }
}
