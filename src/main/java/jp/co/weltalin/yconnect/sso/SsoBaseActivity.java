/*
 * Base for the SSO login screens: it shows a loading layout and drives a ProgressHandler with
 * message 1, which shows the loading text, and message 2, which hides it. The handler is created
 * in onCreate, attached and resumed in onResume, paused in onPause, and detached in onDestroy.
 * Subclasses supply the login type, which is used for the confirmation report sent in onCreate and
 * the completion report sent at finish. finishLoginWithMessage is the common exit path: it hides
 * loading, optionally reports and shows a toast, flushes cookies and finishes.
 */
package jp.co.weltalin.yconnect.sso;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.account.SecureAccountStore;

import app.security.CookieHelper;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.ult.YConnectUlt;

import app.helpers.Logger;

import app.login.LoginCallback;

import app.login.ProgressHandler;

import resources.LayoutIds;

import token.TokenInfo;

import util.ActivityOptionUtil;

public abstract class SsoBaseActivity extends AppCompatActivity implements LoginCallback {
    private static final String TAG = "a";

    private boolean ultEnabled = true;
    private boolean showLoading = true;
    private Integer requestCode = null;
    private ProgressHandler messageHandler;

    protected abstract SSOLoginTypeDetail getLoginTypeDetail();

    /**
     * The message object is getLoadingText(), so a subclass can override the text shown.
     */
    protected void sendLoadingMessage() {
        messageHandler.sendMessage(
                messageHandler.obtainMessage(1, getLoadingText()));
    }

    @Override
    public void onSuccess() {
        hideLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.loginLoading);
        requestCode = ActivityOptionUtil.getOption(getIntent());

        // The handler has to exist here, before the first loading message and before the lifecycle
        // methods that use it.
        initMessageHandler();
        if (showLoading) {
            sendLoadingMessage();
        }

        // ultEnabled is read only here, so a subclass must call disableUlt before super.onCreate
        // for it to have any effect.
        if (ultEnabled) {
            YConnectUlt.sendLoginConfirmation(YJLoginManager.hasValidToken(this), getLoginTypeDetail());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        messageHandler.attachActivity(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        messageHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (requestCode != null) {
            ActivityOptionUtil.applyOption(this, requestCode);
        }

        // Attaching before resume makes queued progress messages target the current activity
        // instance.
        messageHandler.attachActivity(this);
        messageHandler.resume();
    }

    @Override
    public void onFinish() {
        sendLoadingMessage();
    }

    protected void disableUlt() {
        ultEnabled = false;
    }

    protected void hideLoading() {
        messageHandler.sendMessage(
                messageHandler.obtainMessage(2));
    }

    @Override
    public void onUrl(String s) {
    }

    /**
     * Finishes with no completion message.
     */
    protected void finishLogin(boolean error, boolean toast) {
        finishLoginWithMessage(error, toast, null);
    }

    /**
     * error controls only the completion report to the login listener (a success when a valid ID
     * token is held) and toast controls only the toast. Cookies are always
     * flushed before the activity finishes.
     */
    protected void finishLoginWithMessage(boolean error, boolean toast, String message) {
        // Loading is hidden first, so the indicator is gone before the toast and the finish.
        hideLoading();

        if (error) {
            YConnectUlt.sendLoginCompletion(YJLoginManager.hasValidToken(getApplicationContext()), getLoginTypeDetail(), message);
        }

        if (toast) {
            showLoginToast();
        }

        CookieHelper.flushCookies();
        finish();
    }

    private void showLoginToast() {
        // The toast appears only when login notification is turned on in the manager.
        if (!YJLoginManager.getInstance().getNotifyLogin()) {
            return;
        }

        Context context = getApplicationContext();
        // The toast names the yid from the stored ID token. Without a token, only a warning is
        // logged.
        TokenInfo idToken = SecureAccountStore.getInstance().getIdToken(context);
        if (idToken != null) {
            String yId = idToken.getYid();
            Logger.verbose(TAG, "Toast : " + yId + "でログインしました");
            Toast.makeText(getApplicationContext(), yId + "でログインしました", Toast.LENGTH_LONG).show();
        } else {
            Logger.warn(TAG, "failed to load idToken of the login YID");
        }
    }

    protected String getLoadingText() {
        return "読み込み中...";
    }

    protected void initMessageHandler() {
        messageHandler = new ProgressHandler();
        messageHandler.attachActivity(this);
    }
}
