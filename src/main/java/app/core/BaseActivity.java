/*
 * Base screen that makes every subclass pass agreement checks and a chain of setup screens before
 * it builds its content. onCreate sends the user to an agreement screen if either agreement is
 * missing. Otherwise it loads the shared GlobalConfig, adjusts the regular-backup flag,
 * reschedules backup status and asks buildRedirectIntent for a pending setup step. If a step is
 * pending, that step replaces the activity and initContent never runs. If not, an update-check
 * presenter is created, and each onResume clears notifications and checks for updates, which can
 * come back through showUpdateNotice.
 */
package app.core;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.backup.settings.LoginManager;
import app.backup2.GlobalConfig;
import app.carrier.YmobileIntents;
import app.sbm.SbmIntents;
import app.update.PagePresenter;
import app.update.UpdateCheckPresenter;
import app.update.UpdateInfoUtil;
import app.update.UpdateNoticeDialogFragment;
import app.update.UpdateNoticeView;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.customlog.CustomLogAnalytics;
import jp.co.weltalin.android.ybackup.backup.notification.BackupNotificationReceiver;
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice;
import jp.co.weltalin.android.ybackup.setup.boxactivation.BoxActivationActivity;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity;
import jp.co.weltalin.android.ybackup.setup.tutorial.TutorialPagerActivity;
import jp.co.weltalin.android.ybackup.setup.update.UpdateActivity;
import jp.co.weltalin.android.ybackup.setup.updateinfo.UpdateInfoActivity;

public abstract class BaseActivity extends AppCompatActivity implements UpdateNoticeView {
    private PagePresenter presenter;
    /**
     * Set in onCreate before updateSettingsFlag and buildRedirectIntent, both of which read it.
     */
    private GlobalConfig settings;
    /**
     * True between onResume and onPause; showUpdateNotice only adds its dialog while this is true.
     */
    private boolean resumed = false;

    /**
     * Called at the end of onCreate only when no agreement or setup redirect fired, so subclasses
     * build their UI only after setup is complete.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    private void onPreInit() {
    }

    // Returns the setup screen that has to be shown before this one, or null if none is pending.
    private Intent buildRedirectIntent() {
        // Each setup screen gets null once the chain reaches its own step, so it is never
        // redirected to itself; steps are checked in the order login, box activation, update,
        // update info, restore, tutorial.
        if (this instanceof LoginPromoActivity) {
            return null;
        }
        LoginManager loginManager = new LoginManager(this);
        Bundle bundle = getIntent().getExtras();
        // Not logged in or config not initialized leads to LoginPromoActivity; the done intent
        // reopens this same class with the original extras, wrapped in a PendingIntent so the
        // setup screen can come back here.
        if (loginManager.getLoginState() == LoginManager.LoginState.NOT_LOGIN || !this.settings.isInitialized()) {
            Intent initialIntent = new Intent(this, LoginPromoActivity.class);
            Intent doneIntent = new Intent(this, getClass());
            if (bundle != null) {
                doneIntent.putExtras(bundle);
            }
            initialIntent.putExtra(LoginPromoActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, doneIntent));
            return initialIntent;
        } else if (this instanceof BoxActivationActivity) {
            return null;
        } else {
            if (!this.settings.isBoxUser()) {
                Intent initialIntent = new Intent(this, BoxActivationActivity.class);
                Intent doneIntent = new Intent(this, getClass());
                if (bundle != null) {
                    doneIntent.putExtras(bundle);
                }
                initialIntent.putExtra(BoxActivationActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, doneIntent));
                return initialIntent;
            } else if (this instanceof UpdateActivity) {
                return null;
            } else {
                // Any stored previous version code other than 253 routes through UpdateActivity
                // first.
                if (this.settings.getPreviousVersionCode() != 253) {
                    Intent initialIntent = new Intent(this, UpdateActivity.class);
                    Intent doneIntent = new Intent(this, getClass());
                    if (bundle != null) {
                        doneIntent.putExtras(bundle);
                    }
                    initialIntent.putExtra(UpdateActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, doneIntent));
                    return initialIntent;
                } else if (this instanceof UpdateInfoActivity) {
                    return null;
                } else {
                    if (UpdateInfoUtil.shouldShowUpdateInfo()) {
                        // Unlike the other steps, the update info screen gets no done intent.
                        return new Intent(this, UpdateInfoActivity.class);
                    }
                    // This point is reached only when update info is not needed, so the
                    // first-launch-since-version-up flag is cleared here; updateSettingsFlag reads
                    // that flag earlier in onCreate.
                    this.settings.setFirstLaunchSinceVersionUp(false);
                    if (this instanceof RestoreVcfActivity) {
                        return null;
                    }
                    if (this.settings.isConfirmRestoreVcf()) {
                        Intent initialIntent = new Intent(this, RestoreVcfActivity.class);
                        // This done intent does not copy the current intent's extras, unlike the
                        // other steps.
                        initialIntent.putExtra(RestoreVcfActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, new Intent(this, getClass())));
                        return initialIntent;
                    } else if (this instanceof TutorialPagerActivity) {
                        return null;
                    } else {
                        // A shown tutorial is the last check, so null here means no setup step is
                        // pending.
                        if (this.settings.isTutorialShown()) {
                            return null;
                        }
                        Intent initialIntent = new Intent(this, TutorialPagerActivity.class);
                        Intent doneIntent = new Intent(this, getClass());
                        if (bundle != null) {
                            doneIntent.putExtras(bundle);
                        }
                        initialIntent.putExtra(TutorialPagerActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, doneIntent));
                        return initialIntent;
                    }
                }
            }
        }
    }

    /**
     * Turns regular backup on only on the first launch after a version change, when the migration
     * version is 0 or the user is not a v1-to-v2 update user, and only if it is off; e.g.
     * migration 0 with backup off sets it true, while migration 3 for a v1-to-v2 user leaves it
     * unchanged.
     */
    private void updateSettingsFlag() {
        if (this.settings.isFirstLaunchSinceVersionUp()) {
            if ((this.settings.getMigrationVersion() == 0 || !this.settings.isV1ToV2UpdateUser())
                    && !this.settings.isRegularBackupSetting()) {
                this.settings.setRegularBackupSetting(true);
            }
        }
    }

    @Override
    public final void showUpdateNotice(UpdateNotice updateNotice) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing dialog with this tag blocks a new one if it is showing or has no Dialog yet;
        // a dialog that exists but is not showing does not block, and a new one is added.
        DialogFragment dialog = (UpdateNoticeDialogFragment) fragmentManager.findFragmentByTag("update_notification_dialog");
        if (dialog != null) {
            Dialog dialog2 = dialog.getDialog();
            if (dialog2 == null || dialog2.isShowing()) {
                return;
            }
        }
        // Fragment transactions such as show are not allowed after the state is saved, so the
        // dialog is added only while resumed; a notice that arrives at any other time is dropped.
        if (isResumed2()) {
            UpdateNoticeDialogFragment dialogFragment = new UpdateNoticeDialogFragment();
            Bundle argument = new Bundle();
            argument.putParcelable("extra_argument_update_notice", updateNotice);
            dialogFragment.setArguments(argument);
            // Not cancelable, so a back press or a tap outside does not dismiss it.
            dialogFragment.setCancelable(false);
            dialogFragment.show(fragmentManager, "update_notification_dialog");
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each agreement check restarts this same class through the agreement screen and finishes
        // this instance, so nothing below runs until both agreements are done.
        if (!YmobileIntents.isYmAgreementDone()) {
            startActivity(YmobileIntents.createAgreementIntent(this, getClass()));
            finish();
        } else if (!SbmIntents.isSbmAgreementDone()) {
            startActivity(SbmIntents.createAgreementIntent(this, getClass()));
            finish();
        } else {
            if (!AppCompatDelegate.isCompatVectorFromResourcesEnabled()) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }
            this.settings = GlobalConfig.peekInstance();
            // Must run before buildRedirectIntent, which may clear the first-launch flag this
            // reads.
            updateSettingsFlag();
            onPreInit();
            // Runs before the redirect check, so it happens even when this screen is replaced at
            // once.
            BackupNotificationReceiver.rescheduleBackupStatus(this);
            Intent intent = buildRedirectIntent();
            // A redirect finishes this instance and returns before the presenter or the content is
            // created.
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
                intent.setFlags(268468224);
                startActivity(intent);
                finish();
                return;
            }
            // The presenter is created only on this path, and onResume uses it.
            this.presenter = new UpdateCheckPresenter(this, ComponentFactory.createBackupTaskManager(this));
            initContent(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.resumed = true;
        super.onResume();
        // The same fixed set of notification IDs is cleared whenever any subclass screen comes to
        // the front.
        NotificationManager nm = (NotificationManager) getSystemService("notification");
        nm.cancel(102);
        nm.cancel(101);
        nm.cancel(112);
        nm.cancel(113);
        nm.cancel(114);
        nm.cancel(115);
        // Every resume starts an update check, and a result can come back through
        // showUpdateNotice.
        this.presenter.checkUpdate(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session counts as active from onStart until onStop.
        CustomLogAnalytics.sessionActive(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CustomLogAnalytics.sessionInactive(this);
    }

    public boolean isResumed2() {
        return this.resumed;
    }
}
