/*
 * Runs an interactive login with select_account so the user can sign in with another account,
 * passing the service URL extra to the controller. When a URL comes back, the activity sets
 * RESULT_OK and finishes with that URL.
 */
package jp.co.weltalin.yconnect.sso;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.login.LoginController;

public class SelectAccountLoginActivity
        extends SsoBaseActivity {

    private LoginController webLoginHelper;

    @Override
    public void onError(YJLoginException ex) {
        finishLogin(true, false);
    }

    @Override
    public void onSuccessWithoutUrl() {
        finishLogin(true, true);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        WebView webView = webLoginHelper.getWebView();
        // Back goes back inside the WebView only while it has history; otherwise default handling
        // applies.
        if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 対話的ログインの開始
        webLoginHelper = new LoginController(this, this, "select_account", getLoginTypeDetail());
        String intentServiceUrl = getIntent().getStringExtra("jp.co.weltalin.yconnect.EXTRA_SERVICE_URL");
        // If the extra is absent, null is passed to the controller.
        webLoginHelper.setAdditionalParam(intentServiceUrl);
        webLoginHelper.startLogin();
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.LOGIN_ANOTHER_ACCOUNT;
    }

    @Override
    public void onUrl(String url) {
        // 他アカウントのログインが終わったことを返却
        setResult(Activity.RESULT_OK);
        // RESULT_OK is set before finishing, so the caller receives it along with the URL.
        finishLoginWithMessage(true, true, url);
    }
}
