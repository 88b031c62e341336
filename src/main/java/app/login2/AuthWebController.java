/*
 * Runs an OAuth2 authorization page in a WebView hosted by an activity and reports the outcome to
 * a LoginCallback. load must be called first: it stores the callback, sets the login layout,
 * configures the WebView and attaches a WebViewClient whose hooks watch for the redirect to the
 * login manager's custom URI scheme, page and SSL errors, non-http links, disallowed domains and
 * passport URLs. The shared finished flag makes the hooks stand down once a terminal outcome is
 * reached. Results leave through notifySuccess or notifyError, which call the callback and then
 * releaseResources. Errors the user can act on are shown in an error view inside the same layout.
 */
package app.login2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.helpers.Logger;
import app.login.ProgressHandler;
import app.login.SslErrorPolicy;
import resources.IdRes;
import resources.LayoutIds;
import resources.StringIds;
import app.security.CookieHelper;
import app.security.TokenStore;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.sso.LinearLayoutWithListener;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

import util.ConnectivityUtil;
import util.LoginUrl;
import util.UserAgentUtil;

/**
 * 認可画面コントローラ
 */
@SuppressLint("SetJavaScriptEnabled")
public class AuthWebController {
    /**
     * コールバックインターフェース
     */
    private LoginCallback callback;
    /**
     * このコントローラが操作するActivity
     */
    private Activity activity;
    /**
     * Singleton fetched in load; its custom URI scheme is the prefix that marks the authorization
     * redirect in both onPageStarted and shouldOverrideUrlLoading.
     */
    private YJLoginManager loginManager;
    /**
     * Drives the progress indicator: showProgress sends message 1 and hideProgress sends message
     * 2, and attachActivity ties it to the host activity until releaseResources detaches it with
     * null.
     */
    private ProgressHandler handler = new ProgressHandler();
    /**
     * Looked up in load, so getWebView returns null until load has run.
     */
    private WebView webView;
    private LinearLayoutWithListener layout;
    /**
     * Set when the custom-scheme redirect is handled, the missing-app error is shown or a passport
     * URL ends the flow. While it
     * is true, shouldOverrideUrlLoading cancels every navigation.
     */
    private boolean finished;

    private static final String TAG = "e";
    /**
     * コンストラクタ
     */
    public AuthWebController(FragmentActivity authFragment) {
        // The activity is only set here, so once releaseResources clears it this controller cannot
        // run load again.
        this.activity = authFragment;
        handler.attachActivity(authFragment);
    }

    /**
     * Blocks double taps by disabling the view and re-enabling it 1000 ms later; new Handler()
     * binds to the calling thread's looper, so this must run on a looper thread such as the UI
     * thread.
     */
    private void disableButtonTemporarily(final View button) {
        button.setEnabled(false);
        Handler buttonHandler = new Handler();
        buttonHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                button.setEnabled(true);
            }
        }, 1000);
    }

    private void hideProgress() {
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Breaks the controller's links to the UI: removes the rotate listener, drops the callback and
     * activity, and detaches the progress handler.
     */
    private void releaseResources() {
        if ( layout != null ) {
            layout.clearRotateListener();
        }

        callback = null;
        activity = null;
        handler.attachActivity(null);
    }

    /**
     * Because releaseResources nulls the callback, the callback hears at most one report from
     * notifyError and notifySuccess combined; later calls only release again.
     */
    private void notifyError(String s) {
        if ( callback != null ) {
            callback.onAuthorizationError(s);
        }

        releaseResources();
    }

    private void notifySuccess(AuthorizationResult authorizationResult) {
        if ( callback != null ) {
            callback.onAuthorizationSuccess(authorizationResult);
        }

        releaseResources();
    }

    /**
     * Starts whatever app handles ACTION_VIEW for the URL in a new task; if none does,
     * ActivityNotFoundException reaches the caller.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        activity.startActivity(intent);
    }

    @SuppressLint("SetTextI18n")
    private void showErrorView(int i) {
        final View view = activity.findViewById(IdRes.errorView);
        TextView titleTxV = activity.findViewById(IdRes.errorTitle);
        TextView messageTxV= activity.findViewById(IdRes.errorMessage);
        Button button = activity.findViewById(IdRes.errorButton);
        TextView textView = activity.findViewById(IdRes.closeButton);
        // 閉じるボタン
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                disableButtonTemporarily(v);
                notifyError("network_error");
            }
        };
        textView.setOnClickListener(listener);

        webView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        switch (i) {
            case 0:
                // ネットワーク未接続
                titleTxV.setText(StringIds.networkErrorTitle);
                messageTxV.setVisibility(View.VISIBLE);
                messageTxV.setText(StringIds.networkErrorMessage);
                break;
            case 999:
                // ネットワーク接続中の読み込みエラー
                titleTxV.setText(StringIds.loadErrorTitle);
                messageTxV.setVisibility(View.VISIBLE);
                messageTxV.setText(StringIds.loadErrorMessage);
                break;
            case 2:
                // エラータイトルとエラーメッセージ設定
                titleTxV.setText(StringIds.dateErrorTitle);
                messageTxV.setVisibility(View.VISIBLE);
                messageTxV.setText(StringIds.dateErrorMessage);

                button.setVisibility(View.VISIBLE);
                button.setText(StringIds.dateSettingsButton);

                // 日付設定画面に遷移
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disableButtonTemporarily(v);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_DATE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
                break;
            case 1:
                // OTPアプリ未インストール時の表示
                titleTxV.setText(StringIds.otpNotInstalledTitle);
                // Only the title and the install button are set for this kind; the message view
                // keeps the visibility the layout gives it.
                button.setVisibility(View.VISIBLE);
                button.setText(StringIds.otpInstallButton);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disableButtonTemporarily(v);
                        // If no app handles the market: URI, a short Toast is shown instead of the
                        // exception escaping the click handler.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=jp.co.weltalin.android.yjotp"));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity.getApplicationContext(),
                                    "Google Play\u30b9\u30c8\u30a2\u3092\u6709\u52b9\u5316\u3057\u3066\u304f\u3060\u3055\u3044\u3002", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }

    private void showProgress() {
        handler.sendMessage(handler.obtainMessage(1));
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * OAuth2.0認証実行
     */
    public void load(Uri uri, LoginCallback callback) {
        // Stored before any early return so the null-view checks below can still report to the
        // caller through notifyError.
        this.callback = callback;
        // The layout must be set before the findViewById lookups below, which otherwise return
        // null and end the flow with a null error.
        activity.setContentView(LayoutIds.loginWebView);

        loginManager = YJLoginManager.getInstance();
        // Cleared at each load so the new page's hooks are active.
        this.finished = false;

        Logger.verbose(TAG, "Authorization uri:" + uri.toString());

        // ActivityからWebViewを取得する。
        this.webView = activity.findViewById(IdRes.webView);
        if ( null == this.webView ) {
            Logger.error(TAG, "WebView is null");
            notifyError(null);
            return;
        }

        // サードパーティーCookie許可
        CookieHelper.setThirdPartyCookies(webView, true);

        // ActivityからLinearLayoutWithListenerを取得する。
        this.layout = activity.findViewById(IdRes.rootLayout);
        if ( null == this.layout ) {
            Logger.error(TAG, "linearLayout is null");
            notifyError(null);
            return;
        }

        // 端末の向きが変更された時のlistenerを設定する。
        layout.setRotateListener(new LinearLayoutWithListener.OnRotateListener() {
            @Override
            public void onRotate(boolean isLandscape) {
                // 少し待ってからWebViewのタイマーを再開する
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.resumeTimers();
                    }
                }, 200);

            }
        });

        // サードパーティーCookie許可
        CookieHelper.setThirdPartyCookies(webView, true);
        // WebView timers are process-wide, so this resumes them even if another WebView paused
        // them.
        webView.resumeTimers();

        /* WebViewのフォーカスを変更する。 */
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setUseWideViewPort(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setBuiltInZoomControls(false);

        // フォームデータの保存を無効にし、DOM Storageを有効にする
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setDomStorageEnabled(true);

        // Hooks share the finished flag: once it is set, error hooks return early,
        // shouldOverrideUrlLoading cancels navigation and onPageFinished stops any load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // ログイン確認画面では履歴をクリアする
                if(url.startsWith("https://login.weltalin.co.jp/config/login_verify2")) {
                    webView.clearHistory();
                }

                // Softbank連係の確認画面でも履歴をクリアする
                if(url.startsWith("https://carrier.login.weltalin.co.jp/softbank/confirmation/yid")) {
                    webView.clearHistory();
                }

                // グラントURLであればstopLoadingする
                if ( url.startsWith("https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/grant") ) {
                    webView.stopLoading();
                }
                if (finished) {
                    webView.stopLoading();
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                String customScheme = loginManager.getCustomUriScheme();
                if ( null != customScheme && url.startsWith(customScheme) && !finished ) {
                    finished = true;

                    try {
                        String nonce = TokenStore.getAccessToken();
                        // parseAuthorizationResult throws AuthorizationException when
                        // CodeAuthResponse rejects the redirect, and its error string becomes the
                        // callback's error.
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

                // Connectivity picks the message: a failure with a network available shows kind
                // 999, one without shows kind 0.
                final boolean connectable = ConnectivityUtil.isNetworkAvailable(activity.getApplicationContext());
                if(connectable) {
                    showErrorView(999);
                }
                else {
                    showErrorView(0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if ( finished ) {
                    return;
                }
                // SslErrorPolicyで処理された場合は何もしない
                if (SslErrorPolicy.isSslErrorIgnored(handler)) {
                    return;
                }

                if (error.hasError(SslError.SSL_DATE_INVALID)) {
                    // 端末の日時が不正
                    showErrorView(2);
                } else {
                    showErrorView(0);
                }
                hideProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // 既に終了されている場合は通知を行わない
                if ( finished ) {
                    return true;
                }

                String customScheme = loginManager.getCustomUriScheme();
                if ( null != customScheme && url.startsWith(customScheme) ) {
                    Logger.verbose(TAG, "URI is customUriScheme.");
                    finished = true;

                    try {
                        String nonce = TokenStore.getAccessToken();
                        AuthorizationResult result = LoginFragment.parseAuthorizationResult(Uri.parse(url), customScheme, nonce);
                        notifySuccess(result);
                    } catch (AuthorizationException e) {
                        notifyError(e.getError());
                    }
                    return true;
                }

                // http(s)以外のスキームは外部アプリで開く
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    // Example: a tel: link goes to openExternalUrl and is cancelled here; if no
                    // app handles it, the catch below shows the install prompt.
                    try {
                        // 外部リンク
                        openExternalUrl(url);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // finished stays set, so every later navigation is cancelled and the error
                        // view stays on screen.
                        finished = true;
                        Logger.warn(TAG, "OTP app is not installed.");
                        showErrorView(1);
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                }
                // 許可されていないURLは外部で開く
                LoginUrl loginUrl = new LoginUrl(url);
                if (!loginUrl.isAllowedDomain()) {
                    openExternalUrl(url);
                    return true;
                }

                if (loginUrl.isPassportUrl()) {
                    // A passport URL ends the flow with the error "passport_error" instead of
                    // being loaded.
                    finished = true;
                    notifyError("passport_error");
                    return true;
                }
                // The default WebViewClient returns false, so the WebView loads the allowed URL
                // itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // 既に終了されている場合は通知を行わない
                if ( finished ) {
                    return;
                }

                Logger.warn(TAG, "Received Error: errorCode="+error.getErrorCode()+" url="+request.getUrl());

                // Failures of subresources such as images or scripts are only logged; only a
                // main-frame failure replaces the page with the error view.
                if (!request.isForMainFrame()) {
                    return;
                }

                final boolean connectable = ConnectivityUtil.isNetworkAvailable(activity.getApplicationContext());
                if(connectable) {
                    showErrorView(999);
                }
                else {
                    showErrorView(0);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Any value below 100 shows the indicator, so progress 40 sends message 1 and
                // progress 100 sends message 2.
                if (progress == 100) {
                    hideProgress();
                } else {
                    showProgress();
                }
            }
        });

        webView.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(activity));
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also deletes disk cache files, so the authorization pages are fetched
        // fresh.
        webView.clearCache(true);

        /* WebViewのフォーカスを変更する。 */
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setUseWideViewPort(false);
        // From here the outcome arrives only through the client hooks above.
        webView.loadUrl(uri.toString());
    }
}
