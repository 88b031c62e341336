/*
 * Opens account signup in a LoginController WebView. If the login manager has no app ID, it first
 * fetches shared data and uses the refresh token as the app ID. It then builds the signup URL,
 * which carries an authorization URL in .last. Errors end with finishLogin(true, false) and
 * success with finishLogin(true, true).
 */
package jp.co.weltalin.yconnect.sso;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.login.LoginController;
import app.login2.LoginUrlBuilder;
import app.prefs.ServerUrl;
import sharedata.SharedDataCallback;
import sharedata.SharedDataFetcher;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sdk.SharedData;

/**
 * 新規ユーザーの作成
 */
public class RegisterNewAccountActivity extends SsoBaseActivity {

    /**
     * Stays null until a controller is created, which happens inside the callback when shared data
     * must be fetched first, so onKeyUp checks for null.
     */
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 対話的ログインの開始
        if (!TextUtils.isEmpty(YJLoginManager.getInstance().getAppId())) {
            webLoginHelper = new LoginController(this, this, "", getLoginTypeDetail());
            webLoginHelper.loadAuthUri(buildSignupUri());
        } else {
            SharedDataFetcher sharedDataFetcher = new SharedDataFetcher(getApplicationContext());
            sharedDataFetcher.fetchSharedData(new SharedDataCallback() {
                @Override
                public void onSharedDataReceived(SharedData data) {
                    // If the data is missing or its refresh token is empty, the app ID stays as it
                    // was and signup still loads.
                    if (data != null && !TextUtils.isEmpty(data.getRefreshToken())) {
                        YJLoginManager.getInstance().setAppId(data.getRefreshToken());
                    }
                    webLoginHelper = new LoginController(RegisterNewAccountActivity.this, RegisterNewAccountActivity.this, "", getLoginTypeDetail());
                    webLoginHelper.loadAuthUri(buildSignupUri());
                }
            });
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (webLoginHelper != null) {
            WebView webView = webLoginHelper.getWebView();
            // Back goes back inside the WebView only while it has history; otherwise default
            // handling applies.
            if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.REQUEST_LOGIN;
    }

    /**
     * 新規登録URLを作成
     */
    private Uri buildSignupUri() {
        // The authorization URL uses an empty prompt and the REQUEST_LOGIN type, and is passed
        // whole as .last; appendQueryParameter encodes it.
        String lastUri = LoginUrlBuilder.buildAuthorizationUri("", getLoginTypeDetail()).toString();

        Uri.Builder builder = new Uri.Builder();
        // Only the scheme, authority and path are copied from the rewritten signup URL, so any
        // query on it is dropped before the fixed parameters are added.
        Uri signupUri = Uri.parse(ServerUrl.rewrite("https://account.edit.weltalin.co.jp/signup"));
        builder.scheme(signupUri.getScheme());
        builder.encodedAuthority(signupUri.getEncodedAuthority());
        builder.path(signupUri.getPath());
        builder.appendQueryParameter(".src", "yconnectv2");
        builder.appendQueryParameter(".last", lastUri);
        builder.appendQueryParameter(".display", "inapp");
        builder.appendQueryParameter("ckey", YJLoginManager.getInstance().getClientId());
        Uri uri = builder.build();
        return uri;
    }
}
