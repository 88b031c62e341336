/*
 * Runs one account operation picked by the launching intent's action: zero-tap, promotion or
 * account-picker login, token refresh, background logout, or account deletion. onCreate starts the
 * operation only on a fresh launch. The login manager's callbacks then set the static loginDone
 * flag and, during deletion, resultAction. The activity result that comes back then decides
 * whether to hand over to LoginPresenter, run the local logout cleanup, or finish. The presenter
 * reports back through the LoginView methods, which drive the progress indicator, the loading
 * texts and the error dialogs answered in onDialogResult. onLoginComplete schedules the workers
 * and returns RESULT_OK or sends the done PendingIntent.
 */
package jp.co.weltalin.android.ybackup.setup.login;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics2.EventGroup;
import app.backup2.GlobalConfig;
import app.core.ComponentFactory;
import app.dialog.ConfirmDialogFragment;
import app.login.LoginListener;
import app.login4.LoginSession;
import app.prefs.IntentUtils;
import app.util.PendingIntentsKt;

import java.util.List;
import java.util.Map;

import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker;
import jp.co.weltalin.android.ybackup.backup.trigger.BackupTriggerWorker;
import jp.co.weltalin.android.ybackup.dailylog.DailyLogWorker;
import jp.co.weltalin.android.ybackup.serviceinfo.FetchServiceInfoWorker;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.DeleteIdActivity;
import jp.co.weltalin.yconnect.sso.DeleteIdBlockLoginDialogInfo;
import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.LogoutTypeDetail;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;

public class AccountActionActivity extends AppCompatActivity
        implements
        LoginView,
        LoginCallback,
        LoginListener,
        ConfirmDialogFragment.ResultListener
{

    /**
     * Rebuilt in each onCreate with this activity as both view and navigator; setPresenter can
     * replace it afterwards.
     */
    private LoginPresenter presenter;

    @Override
    public void showLoadingText() {
        // The presenter calls this right after showProgress when a login check begins.
        setLoadingTexts(R.string.txt_auto_backup, R.string.message_progress_head);
    }

    @Override
    public void hideLoadingText() {
        loadingTitle.setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoginComplete() {
        // Reached after the presenter's sync step succeeds, or from the permission result with
        // code 4. The workers are started and scheduled on the application context, which outlives
        // this activity.
        Context context = getApplicationContext();

        DailyLogWorker.startWork(context);

        FetchServiceInfoWorker.schedule(context);

        BackupTriggerWorker.schedule(context);

        // Without a done PendingIntent the caller gets RESULT_OK with no data. With one, the
        // intent is sent instead, and the zero-argument transition after finish closes the screen
        // without an animation.
        if (doneIntent == null) {
            setResult(Activity.RESULT_OK, null);
            finish();
        } else {
            PendingIntentsKt.send(doneIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * These are the request codes given to showErrorDialog. showAccountError and showGenericError
     * pass 1, showNetworkError passes 2, and showMaintenanceError passes a literal 3, which
     * onDialogResult also checks.
     */
    private static final int DIALOG_REQUEST_LOGOUT = 1;
    private static final int DIALOG_REQUEST_LOGIN = 2;
    /**
     * Zero-tap, promotion and account-picker logins all use REQUEST_ZERO_TAP_LOGIN, so a single
     * onActivityResult branch continues all three.
     */
    private static final int REQUEST_ZERO_TAP_LOGIN = 201;
    private static final int REQUEST_REFRESH_TOKEN = 202;
    private static final int REQUEST_INVISIBLE_LOGOUT = 401;
    /**
     * Each action is the package name plus a suffix, e.g.
     * "jp.co.weltalin.android.ybackup.setup.login.action.LOGIN".
     */
    public static final String ACTION_LOGIN = AccountActionActivity.class.getPackage().getName() + ".action.LOGIN";
    public static final String ACTION_LOGIN_PROMOTION = AccountActionActivity.class.getPackage().getName() + ".action.LOGIN_PROMOTION";
    public static final String ACTION_LOGIN_ANOTHER = AccountActionActivity.class.getPackage().getName() + ".action.LOGIN_ANOTHER";
    public static final String ACTION_REFRESH = AccountActionActivity.class.getPackage().getName() + ".action.REFRESH";
    public static final String ACTION_LOGOUT = AccountActionActivity.class.getPackage().getName() + ".action.LOGOUT";
    public static final String ACTION_DELETE_ID = AccountActionActivity.class.getPackage().getName() + ".action.DELETE_ID";
    /**
     * Optional PendingIntent extra. When present, it replaces setResult on success and is passed
     * on when the activity relaunches itself for another account.
     */
    public static final String EXTRA_DONE_INTENT = AccountActionActivity.class.getPackage().getName() + ".extra.DONE_INTENT";
    /**
     * Read from the intent in onCreate. The login manager callbacks also check it to decide
     * whether to stop backups or record resultAction.
     */
    private String action;
    /**
     * Set only by login manager listener callbacks and reset when onCreate starts a flow (no saved
     * state). Static, because the callbacks reach the instance registered at that time, which a
     * recreation replaces after its state was saved. onActivityResult and
     * handleDeleteIdResult continue a flow only when it is true.
     */
    private static boolean loginDone;
    private PendingIntent doneIntent;
    private GlobalConfig globalConfig;

    private ImageView indicator;
    private TextView loadingTitle;
    private TextView loadingMessage;
    /**
     * True between onResume and onPause; it decides whether dialogs are shown at once and whether
     * back presses are handled.
     */
    private boolean resumed;
    /**
     * Holds at most one dialog built while paused; a later one overwrites an earlier one before
     * onResume shows it.
     */
    private ConfirmDialogFragment pendingDialog;
    private YJLoginManager loginManager;
    /**
     * Set only while action is ACTION_DELETE_ID, by onLoginWithUrl or onLogoutFinished.
     * handleDeleteIdResult reads it to choose between a fresh login and the logout cleanup.
     */
    private String resultAction;

    /**
     * Registered in a field initializer, so registration happens before the activity is started,
     * as AndroidX requires; results go to handleDeleteIdResult.
     */
    private final ActivityResultLauncher<Intent> deleteIdLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::handleDeleteIdResult);

    @Override
    public void sendPageLog() {
    }

    @Override
    public void onLoginStarted() {
    }

    @Override
    public void onLoginWithUrl(SSOLoginTypeDetail ssoLoginTypeDetail, String s) {
        // During account deletion, a login through a URL marks the outcome as a new login and
        // stops the backup task.
        if (ACTION_DELETE_ID.equals(action)) {
            resultAction = "result_another_login_on_delete_id";
            BackupTaskWorker.stopBackup(this, false, true);
        }
        loginDone = true;
    }

    @Override
    public void onLogout(LogoutTypeDetail logoutTypeDetail) {
        loginDone = true;
    }

    @Override
    public void onCookieCleared() {
    }

    @Override
    public void onLoginCanceled() {
    }

    @Override
    public void onSsoLogin(SSOLoginTypeDetail ssoLoginTypeDetail) {
        // Only a switch to a different account under ACTION_LOGIN_ANOTHER stops the backup task;
        // every SSO login still sets loginDone.
        if (ssoLoginTypeDetail == SSOLoginTypeDetail.LOGIN_ANOTHER_ACCOUNT
                && ACTION_LOGIN_ANOTHER.equals(action)) {

            BackupTaskWorker.stopBackup(this, false, true);
        }
        loginDone = true;
    }

    @Override
    public void onSsoLoginFinished(SSOLoginTypeDetail ssoLoginTypeDetail) {
        loginDone = true;
    }

    @Override
    public void onSwitchAccountStarted() {
    }

    @Override
    public void onSwitchAccountError(SwitchAccountError switchAccountError) {
    }

    @Override
    public void onLoginFinished() {
    }

    @Override
    public void onLogoutFinished(LogoutTypeDetail logoutTypeDetail) {
        // During account deletion, a finished logout sends handleDeleteIdResult into the local
        // logout cleanup.
        if (ACTION_DELETE_ID.equals(action)) {
            resultAction = "result_logout_on_delete_id";
            BackupTaskWorker.stopBackup(this, false, true);
        }
        loginDone = true;
    }

    @Override
    public void onIssueCookieError(IssueCookieError issueCookieError) {
    }

    @Override
    public void onApiResponse(String s, Map<String, String> map) {
    }

    @Override
    public void onTokenReceived(String s, String s1, String s2) {
    }

    @Override
    public void onLegacyLoginEvent() {
    }

    @Override
    public void onLegacyLogout() {
    }

    @Override
    public boolean onRequestIntercepted(String s, boolean b) {
        return false;
    }

    @Override
    public void onLoadingChanged(boolean b) {
    }

    @Override
    public void onAccountsLoaded(Map<String, String> map, List<EventGroup> eventGroupList) {
    }

    @Override
    public void onSuccess() {
    }


    /**
     * Builds a non-cancelable confirm dialog whose requestCode is what onDialogResult branches on.
     * The positive button is set in every case, while a null neutral or negative label leaves that
     * button out. When the activity is not resumed, the dialog is parked in pendingDialog and
     * shown by onResume.
     */
    private void showErrorDialog(int requestCode, String title, String message,
                                 String positiveButton, String neutralButton,
                                 String negativeButton) {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(title);
        builder.message(message);
        builder.positiveButton(positiveButton);

        if (negativeButton != null) {
            builder.negativeButton(negativeButton);
        }
        if (neutralButton != null) {
            builder.neutralButton(neutralButton);
        }
        builder.setTargetFragment(null, requestCode);
        builder.setCancelable(false);

        ConfirmDialogFragment fragment = builder.build();
        if (resumed) {
            fragment.show(getSupportFragmentManager(), "initialize_failure");
        } else {
            pendingDialog = fragment;
        }
    }

    private void setLoadingTexts(int titleResId, int messageResId) {
        loadingTitle.setText(titleResId);
        loadingTitle.setVisibility(View.VISIBLE);
        loadingMessage.setText(messageResId);
        loadingMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The indicator animates only when its drawable is an AnimationDrawable; any other drawable is
     * left untouched, here and in stopLoadingAnimation.
     */
    private void startLoadingAnimation() {
        Drawable drawable = indicator.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    private void stopLoadingAnimation() {
        Drawable drawable = indicator.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * Opens the SSO library's deletion screen, passing localized title, message, OK and Cancel
     * texts as a DeleteIdBlockLoginDialogInfo extra.
     */
    private void launchDeleteIdActivity() {
        Intent intent = new Intent(this, DeleteIdActivity.class);
        intent.putExtra("DELETE_ID_BLOCK_LOGIN_DIALOG_INFO",
                new DeleteIdBlockLoginDialogInfo(
                        getString(R.string.dialog_yid_delete_block_title),
                        getString(R.string.dialog_yid_delete_block_message),
                        getString(R.string.ok),
                        getString(R.string.cancel)));
        deleteIdLauncher.launch(intent);
    }

    /**
     * The ActivityResult itself is not inspected; the outcome comes from the callbacks fired while
     * the deletion screen ran. If no callback set loginDone, the activity finishes. Otherwise
     * resultAction picks a new login, or the logout cleanup with the logout time stamped first;
     * anything else also finishes.
     */
    private void handleDeleteIdResult(ActivityResult activityResult) {
        if (!loginDone) {
            finish();
            return;
        }


        if ("result_another_login_on_delete_id".equals(resultAction)) {
            proceedWithLogin();
            return;
        }

        if ("result_logout_on_delete_id".equals(resultAction)) {
            globalConfig.setLastLogoutTime(System.currentTimeMillis());
            performLogout();
            return;
        }
        finish();
    }

    private void proceedWithLogin() {
        presenter.startLogin();
    }

    /**
     * Local sign-out cleanup. It clears state and report notifications via the presenter, marks
     * the app uninitialized, and clears the service-info worker. It then cancels notification 116,
     * stops the backup task and its trigger schedule, opens the login promotion with a
     * PendingIntent back to MainActivity, and finishes.
     */
    private void performLogout() {
        presenter.reportLogout();
        globalConfig.setInitialized(false);
        FetchServiceInfoWorker.clear(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(116);
        BackupTaskWorker.stopBackup(this, false, true);
        BackupTriggerWorker.cancelSchedule(this);
        hideProgress();
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntentsKt.getActivityPendingIntent(this, intent);
        IntentUtils.openLoginPromo(this, pendingIntent);
        finish();
    }

    /**
     * For code 2 (network error), Retry reruns the presenter login and any other press cancels.
     * For code 1 (account or generic error), OK cancels and the other button relaunches for
     * another account. For code 3 (maintenance), the positive press restarts the login and opens a
     * notice page. Other presses and codes do nothing.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        if (requestCode != DIALOG_REQUEST_LOGIN) {
            if (requestCode != DIALOG_REQUEST_LOGOUT) {
                if (requestCode == 3 && resultCode == DialogInterface.BUTTON_POSITIVE) {
                    presenter.startLogin();
                    IntentUtils.viewUri(this, Uri.parse("https://service.example/notice/index.html"));
                }
                return;
            }
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            // FLAG_ACTIVITY_FORWARD_RESULT hands the relaunched activity's result to whoever
            // started this one, and the done PendingIntent travels with it.
            Intent intent = new Intent(this, AccountActionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setAction(ACTION_LOGIN_ANOTHER);
            intent.putExtra(EXTRA_DONE_INTENT, doneIntent);
            startActivity(intent);
            finish();
            return;
        }

        if (resultCode != DialogInterface.BUTTON_POSITIVE) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        presenter.startLogin();
    }

    /**
     * When already signed in, the login manager is skipped and the presenter runs directly.
     * Otherwise the zero-tap result returns to onActivityResult.
     */
    public void startZeroTapLogin() {
        if (!LoginSession.isLoggedIn(this)) {
            loginManager.startZeroTapLoginForResult(this, REQUEST_ZERO_TAP_LOGIN);
        } else {
            proceedWithLogin();
        }
    }
    /**
     * Same shape as startZeroTapLogin, but it goes through the promotion login flow.
     */
    public void handlePromotionLogin() {
            if (!LoginSession.isLoggedIn(this)) {
                loginManager.startPromotionLoginForResult(this, REQUEST_ZERO_TAP_LOGIN);
            } else {
                proceedWithLogin();
            }
        }

    public void startRefreshTokenIssue() {
        loginManager.startRefreshTokenIssueForResult(this, REQUEST_REFRESH_TOKEN);
    }

    /**
     * Unlike the zero-tap path, this never checks the session first; its result shares
     * REQUEST_ZERO_TAP_LOGIN.
     */
    public void startSelectAccountLogin() {
        loginManager.startSelectAccountLoginForResult(this, REQUEST_ZERO_TAP_LOGIN);
    }

    /**
     * Progress is shown first. When already signed out, the login manager is skipped and the local
     * cleanup runs at once. Otherwise the invisible logout reports back under
     * REQUEST_INVISIBLE_LOGOUT.
     */
    public void startLogoutInvisible() {
        showProgress();
        if (!LoginSession.isLoggedIn(this)) {
            performLogout();
        } else {
            loginManager.startLogoutInvisibleForResult(this, REQUEST_INVISIBLE_LOGOUT);
        }
    }

    @Override
    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void hideProgress() {
        indicator.setVisibility(View.INVISIBLE);
        stopLoadingAnimation();
    }


    @Override
    public void showProgress() {
        indicator.setVisibility(View.VISIBLE);
        startLoadingAnimation();
    }

    @Override
    public void showAccountError(String s) {
        // Shares code 1 with showGenericError, so its neutral button leads onDialogResult to
        // relaunch with ACTION_LOGIN_ANOTHER.
        showErrorDialog(1, getString(R.string.error),
                getString(R.string.message_error_box_user_info_format, s),
                getString(R.string.ok),
                getString(R.string.login_with_another_account),
                null);
    }

    @Override
    public void showNetworkError(String s) {
        // Code 2 means a positive Retry press reruns presenter.startLogin, while Close cancels the
        // activity.
        showErrorDialog(2, getString(R.string.error_network),
                getString(R.string.message_network_error)
                        + getString(R.string.message_error_id_format, s),
                getString(R.string.retry), null,
                getString(R.string.close));
    }

    @Override
    public void showMaintenanceError() {
        showErrorDialog(3, getString(R.string.title_for_maintenance),
                getString(R.string.message_for_maintenance),
                getString(R.string.show_detail), null, null);
    }

    @Override
    public void showGenericError() {
        showErrorDialog(1, getString(R.string.error),
                getString(R.string.message_error),
                getString(R.string.ok),
                getString(R.string.login_with_another_account),
                null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        globalConfig = GlobalConfig.peekInstance();

        indicator = findViewById(R.id.img_indicator);
        loadingTitle = findViewById(R.id.txt_loading_title);
        loadingMessage = findViewById(R.id.txt_loading_message);

        // loginDone is static, so only a fresh launch clears it. After recreation, the value set
        // by earlier callbacks must survive until onActivityResult reads it.
        if (savedInstanceState == null) {
            loginDone = false;
        }

        // The six ComponentFactory objects fill the presenter's collaborator slots in constructor
        // order.
        presenter = new LoginPresenter(
                this,
                this,
                ComponentFactory.createBoxFileQuery(this),
                ComponentFactory.getSyncTask(this),
                ComponentFactory.createBoxFileDownloader(this),
                ComponentFactory.createBoxFileHelper(this),
                ComponentFactory.createFileSizeReader(this),
                ComponentFactory.createCacheWarmer());

        Intent intent = getIntent();
        action = intent.getAction();
        doneIntent = intent.getParcelableExtra(EXTRA_DONE_INTENT);
        loginManager = LoginSession.getLoginManager(this);
        // Registering on every creation points the callbacks at the current instance, where
        // loginDone, action and resultAction are used.
        loginManager.setNotificationCallback(this);

        // Only a fresh launch starts an operation. After recreation, the operation already under
        // way reports back through onActivityResult or the deletion launcher.
        if (savedInstanceState == null) {
            if (ACTION_LOGIN_ANOTHER.equals(action)) {
                startSelectAccountLogin();
                return;
            }

            if (ACTION_REFRESH.equals(action)) {
                startRefreshTokenIssue();
                return;
            }

            if (ACTION_LOGIN.equals(action)) {
                startZeroTapLogin();
                return;
            }

            if (ACTION_LOGIN_PROMOTION.equals(action)) {
                handlePromotionLogin();
                return;
            }

            if (ACTION_LOGOUT.equals(action)) {
                startLogoutInvisible();
                return;
            }

            if (ACTION_DELETE_ID.equals(action)) {
                launchDeleteIdActivity();
            }
            return;
        }

        if (ACTION_LOGIN.equals(action) ||
                ACTION_LOGIN_ANOTHER.equals(action) ||
                ACTION_REFRESH.equals(action) ||
                ACTION_LOGIN_PROMOTION.equals(action)) {

        } else if (ACTION_DELETE_ID.equals(action)) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logins continue only if a callback set loginDone and the session is now signed in;
        // otherwise the caller gets RESULT_CANCELED.
        if (requestCode == REQUEST_ZERO_TAP_LOGIN) {
            if (loginDone && LoginSession.isLoggedIn(this)) {
                proceedWithLogin();
            } else {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        } else if (requestCode == REQUEST_REFRESH_TOKEN) {
            // The refresh branch checks only the session, not loginDone, and finishes without
            // setting a result when signed out.
            if (LoginSession.isLoggedIn(this)) {
                proceedWithLogin();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_INVISIBLE_LOGOUT) {
            // The logout time is stamped before the session is checked. The cleanup runs only once
            // signed out; otherwise the activity just finishes.
            globalConfig.setLastLogoutTime(System.currentTimeMillis());

            if (!LoginSession.isLoggedIn(this)) {
                performLogout();
            } else {
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onBackPressed() {
        // Back presses are dropped while the activity is not resumed.
        if (!resumed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // A dialog requested while paused is shown now and cleared, so it appears once.
        if (pendingDialog != null) {
            pendingDialog.show(getSupportFragmentManager(), "initialize_failure");
            pendingDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 4, whatever grantResults holds, auto-backup types that settings do not allow
        // are switched off and login completes.
        if (requestCode == 4) {
            presenter.disableAutoBackupTypes();
            onLoginComplete();
        }
    }

    /**
     * Every finish() call, including those from callbacks, also calls loginManager.clearNotification().
     */
    @Override
    public void finish() {
        super.finish();
        loginManager.clearNotification();
    }
}
