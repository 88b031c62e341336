/*
 * Hosts the box activation screen and acts as both view and log listener for ActivationPresenter,
 * which it creates and starts in initContent. Dialog button results come back through
 * onDialogResult, where request id 1 is the confirm dialog and 2 is any error dialog, and become
 * presenter calls. The loading widgets from the setup layout are shown and hidden around the
 * registration calls. The screen ends in one of three ways: it sends the optional done
 * PendingIntent, sets RESULT_OK, or hands over to AccountActionActivity.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import broadcast.BroadcastSender;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import app.dialog.ConfirmDialogFragment;
import app.reset.AppResetter;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;

public class BoxActivationActivity extends BaseActivity implements
    ConfirmDialogFragment.ResultListener,
    ActivationConfirmDialog.GuidelineLinkListener,
    ActivationConfirmDialog.BackPressListener,
    ActivationView, ActivationLogListener {

    /**
     * Intent extra key, built from this class's package name, for a PendingIntent sent when
     * activation succeeds; it is also forwarded to AccountActionActivity.
     */
    public static final String EXTRA_DONE_INTENT =
        BoxActivationActivity.class.getPackage().getName() + ".extra.DONE_INTENT";

    private ScreenViewTracker screenLogger;
    private AnalyticsLogger activityLogger;

    private ImageView indicatorView;

    private TextView loadingTitleView;

    private TextView loadingMessageView;

    /**
     * May be null when the caller passed no done intent; finishWithResult then falls back to
     * setResult.
     */
    private PendingIntent pendingIntent;

    private ActivationPresenter presenter;

    /**
     * Holds at most one error dialog built while the activity was not resumed; a later error
     * replaces an earlier one before onResume shows it.
     */
    private ConfirmDialogFragment pendingAlertDialog;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        activityLogger = new AnalyticsLogger(this, AnalyticsLogger.PageData.BOX_ACTIVATION);
        screenLogger = new ScreenViewTracker("setting-setup-activation");

        setContentView(R.layout.activity_setup);
        indicatorView = (ImageView) findViewById(R.id.img_indicator);
        loadingTitleView = (TextView) findViewById(R.id.txt_loading_title);
        loadingTitleView.setText(R.string.setup_boxactivation_loading_title);
        loadingMessageView = (TextView) findViewById(R.id.txt_loading_message);
        loadingMessageView.setText(R.string.setup_boxactivation_loading_message);

        pendingIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);

        // This activity is passed twice, as the view and as the log listener.
        presenter = new ActivationPresenter(
            this, this,
            ComponentFactory.createFileSizeReader(this),
            ComponentFactory.createBoxFileQuery(this),
            ComponentFactory.getSyncTask(this),
            ComponentFactory.createPhotoFetcher(this));
        presenter.start();
    }

    @Override
    public void setPresenter(ActivationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void logRegisterTapped() {
        activityLogger.logClick("rgist_dlg", "rgst");
    }

    @Override
    public void logOtherIdTapped() {
        activityLogger.logClick("rgist_dlg", "othrid");
    }

    @Override
    public void sendActivationLogs() {
        activityLogger.logView(ActivationLog.getActivationLogs());
    }

    @Override
    public void onGuidelineLinkClicked() {
        presenter.onGuidelineLink();
    }

    /**
     * Overrides the activity's own back handling and also serves as the dialog's
     * BackPressListener, so either back press logs a cancel and finishes the screen.
     */
    @Override
    public void onBackPressed() {
        presenter.onCancel();
    }

    @Override
    public void logGuidelineTapped() {
        activityLogger.logClick("rgist_dlg", "gdln");
    }

    @Override
    public void sendPageLog() {
        activityLogger.generateEICookie();
        activityLogger.logViewWithStatus();
        screenLogger.sendScreenEnd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the dialog deferred by showErrorDialog, then clears the field so it is shown only
        // once.
        if (pendingAlertDialog != null) {
            pendingAlertDialog.show(getSupportFragmentManager(), "activate_failure");
            pendingAlertDialog = null;
        }
    }

    @Override
    public void logCancelTapped() {
        activityLogger.logClick("rgist_dlg", "cancel");
    }

    @Override
    public void broadcastSetupComplete() {
        BroadcastSender.getInstance(this).sendBroadcast(new Intent(AppResetter.ACTION_RESET));
    }

    @Override
    public void showLoading() {
        indicatorView.setVisibility(View.VISIBLE);
        loadingTitleView.setVisibility(View.VISIBLE);
        loadingMessageView.setVisibility(View.VISIBLE);
        startIndicatorAnimation();
    }

    @Override
    public void hideLoading() {
        // INVISIBLE rather than GONE keeps the widgets' layout space, so the screen does not shift
        // when loading toggles.
        indicatorView.setVisibility(View.INVISIBLE);
        loadingTitleView.setVisibility(View.INVISIBLE);
        loadingMessageView.setVisibility(View.INVISIBLE);
        stopIndicatorAnimation();
    }

    @Override
    public void onDialogResult(int requestId, int result) {
        // Request id 1 comes from showActivateConfirm: the positive button starts activation and a
        // result of 1 opens another account. Any other result does nothing.
        if (requestId == 1) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                presenter.startActivation();
            }
            else if (result == 1) {
                presenter.onRegisterAccount();
            }
        }
        else if (requestId == 2) {
            if (result == 1) {
                presenter.onRegisterAccount();
            }
            else {
                presenter.fetchToken();
            }
        }
    }

    @Override
    public void showActivateConfirm(String yid, String nickname) {
        ActivationConfirmDialog confirmDialog = ActivationConfirmDialog.newInstance(yid, nickname);
        // Request id 1 ties this dialog's button results to the first branch of onDialogResult.
        confirmDialog.setTargetFragment(null, 1);
        confirmDialog.show(getSupportFragmentManager(), "activate_confirm");
    }

    @Override
    public void showInvalidYidError() {
        // Only a neutral button is offered, carrying the another-account label.
        showErrorDialog(
            getString(R.string.message_error_activate_invalid_yid),
            null,
            getString(R.string.login_with_another_account),
            null);
    }

    @Override
    public void showLockedError() {
        showErrorDialog(
            this.getString(R.string.message_error_activate_locked),
            getString(R.string.close),
            null,
            null);
    }

    @Override
    public void showTimeoutError() {
        showErrorDialog(
            getString(R.string.message_error_network_timeout),
            getString(R.string.close),
            null,
            null);
    }

    @Override
    public void showNetworkFormatError(String type) {
        showErrorDialog(
            getString(R.string.message_error_network_format, type),
            getString(R.string.close),
            null,
            null);
    }

    @Override
    public void showUnknownFormatError(String s) {
        showErrorDialog(
            getString(R.string.message_error_activate_unknown_format, s),
            getString(R.string.close),
            null,
            null);
    }

    @Override
    public void showUnknownError() {
        showErrorDialog(
            getString(R.string.message_error_activate_unknown),
            getString(R.string.close),
            null,
            null);
    }

    @Override
    public void openAccountAction() {
        final Intent accountAction = new Intent(
            this, AccountActionActivity.class);
        accountAction.setAction(AccountActionActivity.ACTION_LOGIN_ANOTHER);
        // FORWARD_RESULT hands this activity's result target to AccountActionActivity, which
        // matters because this activity finishes right after.
        accountAction.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        accountAction.putExtra(AccountActionActivity.EXTRA_DONE_INTENT, pendingIntent);
        startActivity(accountAction);

        finish();
    }

    @Override
    public void openTokenAccountAction() {
        final Intent accountAction = new Intent(
            this, AccountActionActivity.class);
        accountAction.setAction(AccountActionActivity.ACTION_REFRESH);
        accountAction.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        accountAction.putExtra(AccountActionActivity.EXTRA_DONE_INTENT, pendingIntent);
        startActivity(accountAction);

        finish();
    }

    @Override
    public void finishWithResult() {
        // With a done intent, the intent is sent and the screen closes with no transition
        // animation; without one, the caller receives RESULT_OK.
        if (pendingIntent != null) {
            PendingIntentsKt.send(pendingIntent);

            finish();
            overridePendingTransition(0, 0);
        }
        else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void startIndicatorAnimation() {
        Drawable drawable = indicatorView.getDrawable();
        // Only an AnimationDrawable is started; any other drawable is shown as is.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    private void stopIndicatorAnimation() {
        Drawable drawable = indicatorView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * Builds an error dialog with the shared title, where null arguments omit the message or the
     * matching button. Every error dialog uses request id 2 and cannot be cancelled.
     */
    private void showErrorDialog(String message, String btnPositive, String btnNeutral, String btnNegative) {

        // Nothing is shown once the activity is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        ConfirmDialogFragment.Builder builder =
            new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.title_error_activate_box));

        if (message != null) {
            builder.message(message);
        }
        if (btnPositive != null) {
            builder.positiveButton(btnPositive);
        }
        if (btnNeutral != null) {
            builder.neutralButton(btnNeutral);
        }
        if (btnNegative != null) {
            builder.negativeButton(btnNegative);
        }

        builder.setTargetFragment(null, 2);
        builder.setCancelable(false);

        ConfirmDialogFragment dialog = builder.build();
        // Showing a fragment after the state is saved can throw, so while the activity is not
        // resumed the dialog is parked in pendingAlertDialog for onResume.
        if (isResumed()) {
            dialog.show(getSupportFragmentManager(), "activate_failure");
        }
        else {
            pendingAlertDialog = dialog;  // show dialog onResume()
        }
    }

}
