/*
 * Runs a one-tap login with a token and snonce taken from the launch intent, passing them to
 * SloginHelper. When that succeeds, a non-interactive LoginController login with "none" follows.
 * Missing extras, an SloginHelper failure, or an interaction_required error fall back to an
 * interactive login with an empty prompt. The LoginController created most recently is kept in
 * loginHelper, and its WebView is used for back-key handling and torn down in onDestroy.
 */
package jp.co.weltalin.yconnect.sso;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import app.helpers.Logger;
import app.login.LoginController;
import resources.IdRes;
import sso.SloginCallback;
import sso.SloginHelper;

import jp.co.weltalin.yconnect.YJLoginManager;

/**
 * OneTapLoginを行う
 */
public class OneTapLoginActivity
        extends SsoBaseActivity
        implements SloginCallback {

    private static final String TAG = "OneTapLoginActivity";

    /**
     * Null until the first startLogin and replaced on each later call, so only the latest
     * controller's WebView is reachable.
     */
    LoginController loginHelper;

    private WebView getWebView() {
        if (loginHelper != null) {
            return loginHelper.getWebView();
        }
        return null;
    }

    /**
     * OneTapログインを開始する
     * @param prompt prompt値
     */
    private void startLogin(String prompt) {
        loginHelper = new LoginController(this, this, prompt, getLoginTypeDetail());
        loginHelper.startLogin();
    }

    @Override
    public void onError(YJLoginException ex) {
        // Only interaction_required retries, as an interactive login; every other error code ends
        // the flow with finishLogin(true, false).
        if ("interaction_required".equals(ex.getErrorCode())) {
            // OneTapログイン失敗の場合、既存のログインフローに戻す
            startLogin("");
        } else {
            finishLogin(true, false);
        }
    }

    @Override
    public void onFailure(String failure) {
        Toast.makeText(this, "ログインできませんでした", Toast.LENGTH_LONG).show();
        // OneTapログイン失敗の場合、既存のログインフローに戻す
        startLogin("");
    }

    @Override
    public void onSuccessWithoutUrl() {
        finishLogin(true, true);
    }

    @Override
    public void onLoginSuccess() {
        // OneTapログイン成功の場合、非対話的ログインの開始
        startLogin("none");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // WebViewを後始末する
        WebView webView = getWebView();
        // Nothing is cleaned up if no controller was created, because getWebView then returns
        // null.
        if(webView == null) return;

        // The view is detached from its parent before destroy, and loading, cache, form data,
        // history and both clients are cleared first.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if(parent != null) {
            parent.removeView(webView);
        }

        webView.stopLoading();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = getWebView();
            // With no WebView, the back key is reported as unhandled and the default handling is
            // skipped.
            if(webView == null) return false;
            if(webView.canGoBack()) {
                View view = findViewById(IdRes.PROGRESS_OVERLAY);
                // When back history exists, a visible progress overlay closes the activity;
                // otherwise the WebView goes back one page.
                if(view != null && view.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    webView.goBack();
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getApplicationContext();
        SloginHelper sloginHelper = new SloginHelper();

        // TokenとAppIdを取得
        Intent intent = getIntent();
        String token = intent.getStringExtra("token");
        // The app ID arrives in the snonce extra, and a null value for either extra leads to the
        // fallback login below.
        String appId = intent.getStringExtra("snonce");

        // 以下に該当する場合エラー
        // ・token取得ができない
        // ・appId取得ができない
        if (appId != null && token != null) {
            // OneTapログインの開始
            YJLoginManager.getInstance().setAppId(appId);
            // The app ID is set on the login manager before the helper starts, and this activity
            // receives the SloginCallback results.
            sloginHelper.setListener(this);
            sloginHelper.startLogin(this, token, appId, getLoginTypeDetail());
        } else {
            // エラー 1tapログイン失敗の場合、既存のログインフローに戻す
            Logger.error(TAG,  "1tap fail. sharedIdToken is nothing.");
            startLogin("");
        }
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        // REQUEST_LOGIN has the code app_onetap; PromotionLoginActivity reuses this whole flow and
        // overrides only this method.
        return SSOLoginTypeDetail.REQUEST_LOGIN;
    }
}
