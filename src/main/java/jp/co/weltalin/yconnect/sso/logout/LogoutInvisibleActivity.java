/*
 * Runs a logout behind a hidden window. onCreate hides the content view, shows a progress dialog
 * fragment tagged "progress", and starts one of two asynchronous calls depending on whether
 * SecureAccountStore holds a login Yid. When a Yid is stored it goes to YJLoginManager.logoutYid;
 * when none is stored, WebLoginHelper.loginWithWebView is started instead. Both calls get
 * callbacks that send success to onLogoutSucceeded and failure to onLogoutFailed. Each of these
 * reports the outcome with the logout type read from the intent, then dismisses the dialog and
 * finishes the activity.
 */
package jp.co.weltalin.yconnect.sso.logout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.login.ProgressDialogFragment;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.LogoutTypeDetail;

import app.login3.LoginCallback;
import app.login3.WebLoginHelper;

import app.helpers.Logger;

import app.account.SecureAccountStore;

import resources.LayoutIds;

public class LogoutInvisibleActivity extends AppCompatActivity {
    private static final String TAG = LogoutInvisibleActivity.class.getSimpleName();

    public ProgressDialogFragment progressFragment;

    /**
     * The success and failure paths differ only in which notification method they call. The
     * notification is optional, so a null handler skips the report and the activity still closes.
     */
    private void onLogoutSucceeded() {
        YJLoginManager yjLoginManager = YJLoginManager.getInstance();
        if (yjLoginManager.getNotification() != null) {
            yjLoginManager.getNotification().onLogoutSuccess(getLogoutType());
        }

        dismissProgressAndFinish();
    }

    private void onLogoutFailed() {
        YJLoginManager yjLoginManager = YJLoginManager.getInstance();
        if (yjLoginManager.getNotification() != null) {
            yjLoginManager.getNotification().onLogoutFailure(getLogoutType());
        }

        dismissProgressAndFinish();
    }

    /**
     * Reads the logout type from the intent extra keyed by the simple name of LogoutTypeDetail. A
     * missing extra and a name that fromValue does not map both fall back to NORMAL.
     */
    private LogoutTypeDetail getLogoutType() {
        String logoutTypeName = this.getIntent().getStringExtra(LogoutTypeDetail.class.getSimpleName());
        if (logoutTypeName == null) {
            return LogoutTypeDetail.NORMAL;
        }

        LogoutTypeDetail logoutTypeDetail = LogoutTypeDetail.fromValue(logoutTypeName);
        if (logoutTypeDetail == null) {
            return LogoutTypeDetail.NORMAL;
        }

        return logoutTypeDetail;
    }

    /**
     * Looks the dialog up by its tag instead of relying on the field, so it also works when the
     * field was never set, as on the early exit in onCreate. The state-loss variant lets the
     * dismissal go through even after the activity state has been saved.
     */
    private void dismissProgressAndFinish() {
        progressFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if(progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトのロード
        setContentView(LayoutIds.logoutInvisibleActivity);

        // Without the content view there is nothing to hide, so the activity closes before any
        // dialog or logout call is started.
        View windowContent = this.findViewById(android.R.id.content);
        if (windowContent == null) {
            Logger.error(TAG, "windowContent is null");
            dismissProgressAndFinish();
            return;
        }

        // 読み込み中のダイアログ表示
        windowContent.setVisibility(View.INVISIBLE);

        Bundle messageArgs = new Bundle();
        messageArgs.putString("Message", "読み込み中...");

        progressFragment = ProgressDialogFragment.newInstance();
        progressFragment.setArguments(messageArgs);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        //ダイアログを追加
        t.add(progressFragment, "progress");
        // Committed allowing state loss so the dialog is added even if state was already saved.
        // dismissProgressAndFinish later finds it by the same "progress" tag.
        t.commitAllowingStateLoss();

        // The application context, not the activity, is passed to the account store and to both
        // logout paths.
        Context context = this.getApplicationContext();

        SecureAccountStore accountStore = SecureAccountStore.getInstance();

        final String loginYid = accountStore.getLoginYid(context);

        if (loginYid != null) {
            YJLoginManager.getInstance().logoutYid(
                context,
                loginYid,
                new LoginCallback() {
                    @Override
                    public void onLoginSucceeded() {
                        onLogoutSucceeded();
                    }

                    @Override
                    public void onLoginFailed() {
                        onLogoutFailed();
                    }
                }
            );
        }
        else { // loginYidが取得できなかった場合
            WebLoginHelper.loginWithWebView(
                context,
                new LoginCallback() {
                    @Override
                    public void onLoginSucceeded() {
                        onLogoutSucceeded();
                    }

                    @Override
                    public void onLoginFailed() {
                        onLogoutFailed();
                    }
                }
            );
        }
    }
}
