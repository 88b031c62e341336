/*
 * Drives one login attempt: startLogin makes sure an app id is set, builds the authorization URL
 * and loads it, either silently through a LoginFragment when prompt is "none" or in a visible
 * WebView otherwise. The result comes back through onAuthorizationSuccess or onAuthorizationError.
 * On success a TokenLoader exchanges the code, and onTokenLoaded saves the tokens, clears cookies
 * and reports success. notifyError and notifyLoginSuccess both set the shared listener and
 * activity fields to null, so once a final outcome is reported, later client notifications are
 * skipped.
 */
package app.login;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import app.helpers.SessionManager;
import app.login2.AuthWebController;
import app.login2.LoginCallback;
import app.login2.LoginFragment;
import app.login2.LoginUrlBuilder;
import app.security.TokenStore;

import auth.yconnect.AccessToken;

import app.security.CookieHelper;

import token.TokenInfo;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.YJLoginException;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

import shareddata.SharedDataCallback;
import shareddata.SharedDataSender;

import tokenloader.TokenLoadCallback;
import tokenloader.TokenLoader;

/**
 * 認証処理のコントローラ
 *
 * 認証処理の全体の流れを制御する。
 */

public class LoginController implements LoginCallback, TokenLoadCallback {

    private static final String TAG = "u";

    // クライアントのCallback
    private app.login.LoginCallback listener;

    // ログインに利用するアプリのContext
    private Context appContext;

    // ログインに利用するDialogのactivity
    private FragmentActivity activity;

    // AuthorizationCodeからAccessToken/IdTokenを取得した後に保持する
    protected AuthorizationResult authorizationResult;

    // WebViewControllerのフラグメント
    private LoginFragment authWebViewFragment;

    // 認証画面を表示するWebViewのコントローラ
    private AuthWebController authWebView;

    // WebView認証時の追加パラメータ。
    private String additionalParam;

    // ログイン画面表示時のオプション用パラメータprompt
    private final String prompt;

    // SSOログイン画面表示時のオプション用パラメータssoLoginType
    private final SSOLoginTypeDetail ssoLoginType;

    /**
     * コンストラクタ
     *
     * @param activity ログインを呼び出したActivity
     * @param listener クライアントのCallback
     * @param prompt ログイン画面のオプション用パラメータ
     * @param ssoLoginType ログインタイプ
     */
    public LoginController(FragmentActivity activity, app.login.LoginCallback listener, String prompt, SSOLoginTypeDetail ssoLoginType) {
        this.activity = activity;
        // The application context is kept for storage and cookie work because the activity
        // reference is dropped when the flow ends.
        this.appContext = this.activity.getApplicationContext();
        this.listener = listener;
        this.prompt = prompt;
        this.ssoLoginType = ssoLoginType;
    }

    //----------------------------------------------------------------
    // internal funcs

    /**
     * エラーをクライアントにReturnする
     *
     * @param e 発生したエラー
     */
    private void notifyError(YJLoginException e) {

        if (this.listener != null) {
            this.listener.onError(e);
        }

        // Both references are cleared after reporting, so later callbacks from this attempt reach
        // no client.
        this.listener = null;
        this.activity = null;
    }

    /**
     * アクセストークンの上書き処理
     */
    private boolean saveToken(AccessToken accessToken) {
        SecureAccountStore accountStore = SecureAccountStore.getInstance();
        String idTokenString = authorizationResult.getIdToken();
        String yid;
        try {
            // The account key yid comes from the ID token of the stored authorization result, so
            // this needs onAuthorizationSuccess to have run first. A malformed token returns false
            // before anything is written.
            yid = new TokenInfo(idTokenString).getYid();
        } catch (IdTokenException e) {
            Logger.error(TAG, "error=" + e.getMessage());
            return false;
        }

        // The session is cleared before the writes below, so the clearing cannot remove the tokens
        // saved just after it for the same yid.
        SessionManager.clearSession(this.appContext, yid);
        accountStore.saveAccessToken(this.appContext, yid, accessToken);
        accountStore.saveIdTokenString(this.appContext, yid, idTokenString);
        accountStore.addLoginYidAccountKey(this.appContext, yid);
        return true;
    }

    //----------------------------------------------------------------
    // Callbacks

    @Override
    public void onAuthorizationSuccess(AuthorizationResult authorizationResult) {
        // AuthorizationCode を取得してから後続の処理を TokenLoader に委譲する
        Logger.verbose(TAG, "Authorization success.");
        // The fragment exists only in the silent flow, when prompt is "none", and its callback is
        // cleared before the token exchange starts.
        if (this.authWebViewFragment != null) {
            this.authWebViewFragment.clearCallback();
        }
        // In the visible flow the client gets onFinish as soon as authorization succeeds, before
        // any token is fetched. The silent flow skips this and hears only the later success or
        // error.
        if (!"none".equals(this.prompt)) {
            if (this.listener != null) {
                this.listener.onFinish();
            }
        }
        this.authorizationResult = authorizationResult;

        // TokenLoaderでAccessTokenを取得
        Bundle extra = new Bundle();
        extra.putString("nonce", TokenStore.getIdToken());
        extra.putString("code", authorizationResult.getCode());
        extra.putString("id_token", this.authorizationResult.getIdToken());
        LoaderManager lm = LoaderManager.getInstance(this.activity);
        TokenLoader l = new TokenLoader(this.appContext, this);
        // initLoader with id 0 reuses an existing loader of that id in this activity's
        // LoaderManager instead of creating a new one. This controller is passed as the
        // TokenLoadCallback that TokenLoader is constructed with.
        lm.initLoader(0, extra, l);
    }

    @Override
    public void onAuthorizationError(String errorCode) {
        Logger.info(TAG, "Authorization failed. errorCode:" + errorCode);
        if (this.authWebViewFragment != null) {
            this.authWebViewFragment.clearCallback();
        }

        notifyError(new YJLoginException(errorCode, "failed to authorization."));
    }

    @Override
    public void onTokenLoaded(AccessToken accessToken) {
        // トークンを保存し、Cookieを削除して、ログイン完了する
        Logger.verbose(TAG, "onGetTokenLoaderFinished.");
        // A null token and a failed save are reported with different codes, get_token_error and
        // save_token_error, so the client can tell which step failed.
        if (accessToken == null) {
            notifyError(new YJLoginException("get_token_error", "failed to get token."));
            return;
        }

        if (!this.saveToken(accessToken)) {
            Logger.error(TAG, "failed to save token.");
            notifyError(new YJLoginException("save_token_error", "failed to save token"));
            return;
        }
        CookieHelper.clearCookies(this.appContext);
        notifyLoginSuccess();
    }

    //----------------------------------------------------------------
    // WebView制御

    public void startLogin() {
        // When no app id is set, the URL is built only inside the shared-data callback, so loading
        // waits for that fetch. If the fetched data holds a non-empty refresh token, it is stored
        // as the app id first.
        if (TextUtils.isEmpty(YJLoginManager.getInstance().getAppId())) {
            new sharedata.SharedDataFetcher(appContext).fetchSharedData(new sharedata.SharedDataCallback() {
                @Override
                public void onSharedDataReceived(SharedData data) {
                    if (data != null && !TextUtils.isEmpty(data.getRefreshToken())) {
                        YJLoginManager.getInstance().setAppId(data.getRefreshToken());
                    }
                    loadAuthUri(LoginUrlBuilder.buildAuthorizationUriWithServiceUrl(prompt, ssoLoginType, additionalParam));
                }
            });
        } else {
            loadAuthUri(LoginUrlBuilder.buildAuthorizationUriWithServiceUrl(prompt, ssoLoginType, additionalParam));
        }
    }

    /**
     * 認証処理開始
     *
     * @param authUrl 認証画面のURL
     */
    public void loadAuthUri(Uri authUrl) {

        if ("none".equals(this.prompt)) {
            /*
             * prompt=noneの場合は、ログイン画面を表示せずにバックグラウンドで認証を行う。
             */
            this.authWebViewFragment = new LoginFragment(this);
            this.authWebViewFragment.loadAuthorizationPage(this.activity, authUrl);
        } else {
            // In the visible flow the client gets onSuccess just before the WebView loads; the
            // silent flow makes no such call.
            if (this.listener != null) {
                this.listener.onSuccess();
            }
            this.authWebView = new AuthWebController(this.activity);
            this.authWebView.load(authUrl, this);

        }
    }

    public WebView getWebView() {
        // This stays null until the visible branch of loadAuthUri has run, and it stays null for
        // the whole silent flow.
        return this.authWebView != null ? this.authWebView.getWebView() : null;
    }

    //----------------------------------------------------------------
    // Notify to the client

    /**
     * クライアントにログインの終了を通知する
     */
    protected void notifyLoginSuccess() {

        // The client gets either onUrl or onSuccessWithoutUrl, chosen by whether the authorization result
        // holds that value.
        if (this.listener != null) {
            if (this.authorizationResult != null && this.authorizationResult.getServiceUrl() != null) {
                listener.onUrl(authorizationResult.getServiceUrl());
            } else {
                this.listener.onSuccessWithoutUrl();
            }
        }
        // After the client is notified, the app id, the ID token and, when the store has one, the
        // FIDO log list as text are shared through SharedDataSender. The completion callback does
        // nothing.
        SharedData sharedData = new SharedData("", YJLoginManager.getInstance().getAppId(), this.authorizationResult.getIdToken(), (SecureAccountStore.getInstance().getFidoLogList(appContext) == null ? "" : SecureAccountStore.getInstance().getFidoLogList(appContext).toString()));
        SharedDataSender sharedDataSender = new SharedDataSender(appContext);
        sharedDataSender.send(sharedData, new SharedDataCallback() {
            @Override
            public void onComplete() {
            }
        });

        // Dropping both references ends the link to the client, as notifyError does.
        this.activity = null;
        this.listener = null;
    }

    public void setAdditionalParam(String param) {
        // This takes effect only if set before startLogin, because that is where the URL is built
        // from it.
        additionalParam = param;
    }
}
