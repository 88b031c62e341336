/*
 * Drives the backup status screen: it starts the background backup, observes the single unique
 * WorkManager job, and turns its progress data and final Result into a progress ring, a per-file
 * thumbnail row and a footer. Failures and limited successes are reduced to one BackupStatus
 * value, and updateStatus uses that value to set the footer text. handleFooterButtonClick reads
 * the same stored value to decide what the footer button does. Dialogs raised while the fragment
 * is not resumed are parked in pendingDialog or pendingImpossibleDialog and shown from onResume.
 * Dialog answers come back either through numeric request codes in onActivityResult or through the
 * DialogResultDispatcher callbacks. pauseFlag, finishFlag and footer visibility are saved in the
 * instance state, so a recreated view picks the same screen state again.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.api.ErrorCode;
import app.backup.settings.AutoBackupSettings;
import app.backup.BackupStatusPreferences;
import app.backup.BackupTask;
import app.backup.BackupTask.Result;
import app.backup.ServerLoadHelper;
import app.backup.BackupSettings;
import backupdialog.BackupImpossibleDialog;
import broadcast.BroadcastSender;
import app.factory.ClientFactory;
import app.backup2.GlobalConfig;
import app.backup2.ServiceInfoPreference;
import app.model2.ConsentStatus;
import device.DeviceInfo;
import app.dialog4.DialogResultDispatcher;
import app.core.ComponentFactory;
import sysalia.SysaLiaSettingsDialog;
import app.media.MediaCategory;
import app.dialog.ConfirmDialogFragment;
import app.reset.AppResetter;
import app.prefs.DecimalRounding;
import app.prefs.IntentUtils;
import app.update.UpdateCheckPresenter;
import app.update.UpdateNoticeView;
import app.util.BrowserLauncher;
import app.util.PendingIntentsKt;
import app.util.PermissionUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.settings.SettingsTopActivity;
import jp.co.weltalin.android.ybackup.setup.boxactivation.BoxActivationActivity;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity;
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity;
import jp.co.weltalin.android.ybackup.view.BackupItemProgressView;
import jp.co.weltalin.android.ybackup.view.BackupProgressView;

/**
 * Acts as the presenter's view (BackupStatusView and BackupStatusBase), as the single click
 * listener for every button it binds, and as the DialogResultDispatcher listener for dialogs that
 * report through request codes instead of onActivityResult.
 */
public class BackupStatusFragment extends Fragment implements View.OnClickListener, BackupStatusView, BackupStatusBase,
        DialogResultDispatcher.DialogEventListener, DialogResultDispatcher.ButtonClickListener {
    /**
     * Launchers are registered in field initializers because registerForActivityResult must be
     * called before the fragment reaches the CREATED state. This one returns from the system
     * app-details screen and restarts the backup whatever the result code is.
     */
    private final ActivityResultLauncher<Intent> appSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onAppSettingsResult);
    /**
     * Returns from BoxActivationActivity into onRestoreResult, which may hand over to the contacts
     * restore screen instead of coming back here.
     */
    private final ActivityResultLauncher<Intent> boxActivationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onRestoreResult);
    /**
     * Returns from the login action, and the backup restarts only when the result is RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> accountActionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onAccountResult);

    /**
     * Implemented by a host activity that wants the number of items still to back up. It is called
     * with total minus backed-up count after each progress update and after each successful
     * result.
     */
    public interface RemainingListener {
        void onRemainingChanged(int count);
    }

    /**
     * One value is kept in status at a time. updateStatus picks the footer texts for it, and
     * handleFooterButtonClick later switches on the same value, so adding a constant means
     * handling it in both switches. STATUS_NOT_FINISHED has no footer case and hides both footer
     * layouts.
     */
    private enum BackupStatus {
        STATUS_NOT_FINISHED,
        STATUS_FINISHED,
        STATUS_LIMIT_OVER,
        STATUS_LIMIT_OVER_FROM_SERVER,
        STATUS_PAUSE,
        STATUS_PENDING,
        STATUS_SETTINGS_OFF,
        STATUS_PERMISSIONS_OFF,
        STATUS_LOGIN_EXPIRED,
        STATUS_QUOTA_OVER,
        STATUS_SPACE_NOT_EXISTS,
        STATUS_NOT_YBOX_USER,
        STATUS_SUSPEND_USER,
        STATUS_SERVER_LOAD,
        STATUS_NETWORK_NOT_WIFI,
        STATUS_CAP_LIMIT_EXCEEDED,
        STATUS_SKIPPED_DATA_EXISTS,
        STATUS_SUBSCRIPTION_PURCHASE,
        STATUS_RESULT_DATA_NOT_EXISTS
    }

    /**
     * Stays null when the host context does not implement RemainingListener, and updateRemaining
     * then does nothing.
     */
    private RemainingListener remainingListener;
    private ImageView serviceInfoBadge;
    private TextView totalStatusText;
    private TextView nicknameText;
    private TextView yahooIdText;
    private BackupProgressView progressView;
    private View footerProgressLayout;
    private ImageView thumbnailView;
    private BackupItemProgressView itemProgressView;
    private TextView itemStatusText;
    private View footerMessageLayout;
    private TextView footerMessageText;
    private Button footerButton;
    private LinearLayout finishCountContainer;
    /**
     * Created and started in onCreate, before onCreateView calls into it. The presenter can
     * replace this reference through setPresenter.
     */
    private BackupStatusPresenter backupManager;
    /**
     * Its consent status is read after a successful run to decide on the partial-permission
     * dialog.
     */
    private DeviceInfo permissionStatus;
    /**
     * Asked whether the image and video categories are enabled. That answer gates and words the
     * partial-permission dialog.
     */
    private AutoBackupSettings permissionChecker;
    /**
     * Supplies the restore-confirmation flag read in onRestoreResult, and its root folder id is
     * cleared by resetStorageNotice.
     */
    private GlobalConfig preferences;
    private ScreenViewTracker screenLogger;
    private ScreenLogger eventLogger;
    private AnalyticsLogger analyticsLogger;
    /**
     * Records CREATE, link, start and cancel events of the mobile-limit restart dialog.
     */
    private BackupStatusTracker restartDialogHelper;
    /**
     * Started in onCreate and quit in onDestroy, so its lifetime matches the fragment's, not the
     * view's.
     */
    private HandlerThread thumbnailThread = new HandlerThread("thumb");
    /**
     * Set when a run fails or is cancelled, and cleared only by resetForPreparing when a new run
     * reaches PREPARE. While it is true, isBackupActive is true and a recreated view opens in the
     * paused state.
     */
    private boolean pauseFlag = false;
    /**
     * Set by both successful result handlers before the progress bar is updated, so
     * calculateProgressPercent may report 100. resetForPreparing clears it.
     */
    private boolean finishFlag = false;
    /**
     * Records that the "error_dialog" should be dismissed but the fragment was not resumed.
     * dismissPendingError consumes it on the next resume.
     */
    private boolean pendingDismiss;
    /**
     * Single slot for a dialog that could not be shown yet. A later deferred dialog overwrites an
     * earlier one that is still waiting, so only the latest is shown.
     */
    private DialogFragment pendingDialog;
    /**
     * Written only by updateStatus. Its starting value has no footer mapping.
     */
    private BackupStatus status = BackupStatus.STATUS_NOT_FINISHED;
    /**
     * Set when a too-large-files result arrives while the fragment is not resumed. onResume shows
     * the impossible dialog once and clears the flag.
     */
    private boolean pendingImpossibleDialog = false;
    /**
     * Its status value 7 or its user-cancel flag makes isBackupActive true even when pauseFlag is
     * false.
     */
    private BackupStatusPreferences userAccount;
    private boolean uploadLimitFlag = false;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it listens only while a
     * view exists. The reset action restarts the background backup and hides the finish counts
     * left from the previous run.
     */
    private BroadcastReceiver backupStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // hideFinishCounts touches finishCountContainer, so the broadcast is ignored unless
            // the fragment is attached, not being removed, and still has its view.
            if (isAdded() && !isRemoving() && getView() != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (TextUtils.equals(action, AppResetter.ACTION_RESET)) {
                        BackupTaskWorker.restartBackup(context);
                        hideFinishCounts();
                    }
                }
            }
        }
    };

    /**
     * A public no-argument constructor is required because the fragment framework recreates
     * fragments reflectively. Arguments therefore go through newInstance.
     */
    public BackupStatusFragment() {
        super();
    }

    /**
     * The flag is stored in the arguments Bundle so it survives recreation. onViewCreated reads
     * it: true shows the backup-impossible dialog instead of starting a backup, and the backup
     * then starts only when that dialog returns request code 10.
     */
    public static BackupStatusFragment newInstance(boolean impossible) {
        BackupStatusFragment fragment = new BackupStatusFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_backup_impossible", impossible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves remainingListener null.
        if (context instanceof RemainingListener) {
            remainingListener = (RemainingListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement UpdateNoticeView, otherwise this cast throws
        // ClassCastException during onCreate.
        UpdateCheckPresenter presenter = new UpdateCheckPresenter(
                (UpdateNoticeView)getActivity(), ComponentFactory.createBackupTaskManager(getContext()));
        presenter.checkUpdate(true);
        // GlobalConfig is peeked rather than created here, so onRestoreResult and
        // resetStorageNotice read whatever instance already exists.
        preferences = GlobalConfig.peekInstance();
        userAccount = new BackupStatusPreferences(getActivity());
        permissionStatus = ClientFactory.createFidoClient(getContext().getApplicationContext());
        permissionChecker = ComponentFactory.createBoxFileHelper(getContext().getApplicationContext());
        thumbnailThread.start();
        analyticsLogger = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.BACKUP_STATUS);
        screenLogger = new ScreenViewTracker("backup-status");
        restartDialogHelper = new BackupStatusTracker(getContext());
        eventLogger = new ScreenLogger("backup-status");

        // The fragment is passed twice, once as the view and once as the base interface. The
        // presenter receives all its collaborators built on the application context so they do not
        // hold the activity.
        backupManager = new BackupStatusPresenterImpl(this, this,
                ComponentFactory.createPhotoFetcher(getContext().getApplicationContext()),
                ComponentFactory.createBoxFileQuery(getContext().getApplicationContext()),
                ComponentFactory.createBoxFileHelper(getContext().getApplicationContext()),
                ComponentFactory.createBoxAuthHelper(),
                ComponentFactory.createThumbnailLoader(getContext().getApplicationContext()),
                new ServiceInfoPreference(getContext().getApplicationContext()),
                ComponentFactory.createBoxFileRequest(getContext().getApplicationContext()));
        // Starting the presenter here, before any view exists, is what lets onCreateView call
        // loadBackupStatusList. Presenter callbacks that touch views mostly check isAdded first.
        backupManager.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field must be bound before any updateStatus or setFooterVisibility call,
        // because those methods write to the footer, thumbnail and progress views without null
        // checks.
        View rootView = inflater.inflate(R.layout.fragment_backup, container, false);
        rootView.findViewById(R.id.button_settings_top).setOnClickListener(this);
        serviceInfoBadge = rootView.findViewById(R.id.image_badge_service_info);
        totalStatusText = rootView.findViewById(R.id.text_total_status);
        nicknameText = rootView.findViewById(R.id.text_yahoo_japan_nickname);
        yahooIdText = rootView.findViewById(R.id.text_yahoo_japan_id);
        // Called once nicknameText and yahooIdText are bound, since showBackupMessage and
        // showBackupHint write to those two views.
        backupManager.loadBackupStatusList();
        progressView = rootView.findViewById(R.id.view_backup_progress);
        Typeface bold = ResourcesCompat.getFont(getActivity(), R.font.genjyuugothic_p_bold);
        progressView.setTextTypeface(bold);
        footerProgressLayout = rootView.findViewById(R.id.layout_backup_footer_progress);
        thumbnailView = rootView.findViewById(R.id.image_thumbnail);
        itemProgressView = rootView.findViewById(R.id.progress_item);
        itemStatusText = rootView.findViewById(R.id.text_item_status);
        rootView.findViewById(R.id.button_cancel_backup).setOnClickListener(this);
        footerMessageLayout = rootView.findViewById(R.id.layout_backup_footer_message);
        footerMessageText = rootView.findViewById(R.id.text_backup_footer_message);
        footerButton = rootView.findViewById(R.id.button_backup_footer_message);
        footerButton.setOnClickListener(this);
        finishCountContainer = rootView.findViewById(R.id.layout_backup_on_finish_count_container);
        ConstraintLayout finishTapArea = rootView.findViewById(R.id.layout_backup_on_finish_count_tap_container);
        finishTapArea.setOnClickListener(this);

        // Restores the flags and footer visibility saved by onSaveInstanceState. For example, a
        // saved progress=true and message=false shows the progress footer again and restarts the
        // item animation.
        if (savedInstanceState != null) {
            pauseFlag = savedInstanceState.getBoolean("state_pause_flag");
            finishFlag = savedInstanceState.getBoolean("state_finish_flag");
            boolean restoredProgress = savedInstanceState.getBoolean("state_footer_progress");
            boolean restoredMessage = savedInstanceState.getBoolean("state_footer_message");
            setFooterVisibility(restoredProgress, restoredMessage);
        }

        // Precedence is active or paused first, then finished, then the default rate text. A saved
        // pauseFlag of true therefore shows the paused footer even if finishFlag was also true.
        if (isBackupActive()) {
            showPausedState();
        } else if (finishFlag) {
            updateStatus(BackupStatus.STATUS_FINISHED);
        } else {
            showRateStatus();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting pairs with thumbnailThread.start in onCreate. A HandlerThread cannot be
        // restarted once quit.
        thumbnailThread.quit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated. The receiver may be registered again when
        // the next view is created.
        BroadcastSender.getInstance(getActivity()).unregister(backupStatusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deferred work runs on resume because showDialogOrDefer shows dialogs only while resumed.
        // A dialog parked earlier is shown first, and then a dismissal requested while paused is
        // carried out.
        showPendingErrorDialog();
        dismissPendingError();
        // Asks the presenter to refresh the restart badge state every time the screen comes back
        // to the foreground.
        backupManager.updateRestartStatus();
        // Clearing the flag after showing it stops the same dialog from being raised again on the
        // next resume.
        if (pendingImpossibleDialog) {
            showBackupImpossibleDialog(false);
            pendingImpossibleDialog = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Footer visibility is saved as two booleans rather than as status. onCreateView reapplies
        // them with setFooterVisibility, and status itself falls back to its starting value after
        // recreation.
        outState.putBoolean("state_pause_flag", pauseFlag);
        outState.putBoolean("state_finish_flag", finishFlag);
        outState.putBoolean("state_footer_progress", footerProgressLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean("state_footer_message", footerMessageLayout.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the reset action is subscribed, matching the single action the receiver reacts to.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppResetter.ACTION_RESET);
        BroadcastSender.getInstance(getActivity()).register(backupStatusReceiver, filter);

        boolean impossibleFlag = false;
        Bundle args = getArguments();
        if (args != null) {
            impossibleFlag = args.getBoolean("is_backup_impossible");
        }
        // With the impossible flag set, no backup is started here. The dialog's result on request
        // code 10 later calls the same start and resume pair.
        if (impossibleFlag) {
            showBackupImpossibleDialog(true);
        } else {
            // The app-launch start path is used, not the user path. resumeBackupIfNeeded then
            // starts the first-loading animation unless the run counts as paused.
            startBackup(false);
            resumeBackupIfNeeded();
        }
        // Only the first entry of the unique work "BackupTaskWorkerOneTimeWorkRequest", the name
        // BackupTaskWorker enqueues under, is read. The LiveData is
        // bound to the view lifecycle, so observation stops with the view. The latest state is
        // delivered again when a new view subscribes, which means a finished or failed run is
        // replayed after recreation. ENQUEUED and BLOCKED states change nothing.
        WorkManager.getInstance(getContext()).getWorkInfosForUniqueWorkLiveData("BackupTaskWorkerOneTimeWorkRequest").observe(
                getViewLifecycleOwner(), new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        // An empty list, for example before anything was ever enqueued, leaves the
                        // screen as it is.
                        if (workInfos != null && workInfos.size() > 0) {
                            WorkInfo workInfo = workInfos.get(0);
                            if (workInfo.getState() == WorkInfo.State.RUNNING) {
                                handleWorkProgress(workInfo.getProgress());
                            } else if (workInfo.getState() == WorkInfo.State.SUCCEEDED || workInfo.getState() == WorkInfo.State.FAILED) {
                                // A finished or failed job whose output cannot be converted back
                                // to a Result gets its own footer offering a retry.
                                Result result = BackupTaskWorker.convertDataToResult(getContext(), workInfo.getOutputData());
                                if (result != null) {
                                    handleWorkResult(result);
                                } else {
                                    showResultDataNotExists();
                                }
                            } else if (workInfo.getState() == WorkInfo.State.CANCELLED) {
                                // A cancelled job is treated like an empty result, which leads to
                                // onBackupCancelled and the paused footer.
                                handleWorkResult(Result.Empty.INSTANCE);
                            }
                        }
                    }
                }
        );
        // Runs after the observer is attached, so the last-backup date request starts once per
        // created view.
        backupManager.loadLastBackupDate();
    }

    /**
     * The bounce animation is cancelled before the footer changes, so the ring does not keep
     * animating under the retry footer.
     */
    private void showResultDataNotExists() {
        progressView.cancelBounce();
        updateStatus(BackupStatus.STATUS_RESULT_DATA_NOT_EXISTS);
    }

    /**
     * The step arrives as the name string of a BackupTask.Progress.Step constant. PREPARE resets
     * the screen, UPLOAD reports pending counts and shows the preparing status, and UPLOAD_FILE
     * updates the thumbnail and counts. FINALIZE updates counts only, and a missing or unknown
     * step is ignored.
     */
    private void handleWorkProgress(Data data) {
        String stepName = data.getString("key_backup_step");
        if (stepName != null) {
            if (stepName.equals(BackupTask.Progress.Step.PREPARE.name())) {
                onPrepareFinished();
            } else if (stepName.equals(BackupTask.Progress.Step.UPLOAD.name())) {
                // The counts dialog is raised before the footer switches to the preparing layout.
                // It is raised on every UPLOAD progress update received.
                sendFinishedCounts(data);
                onUploadStep();
            } else if (stepName.equals(BackupTask.Progress.Step.UPLOAD_FILE.name())) {
                handleUploadingFile(data);
                updateCountsFromData(data);
            } else if (stepName.equals(BackupTask.Progress.Step.FINALIZE.name())) {
                updateCountsFromData(data);
            }
        }
    }

    /**
     * Only Success and LimitedSuccess change the progress ring and finishFlag. Empty is routed to
     * the cancel path, and Failure to the error-code mapping.
     */
    private void handleWorkResult(Result result) {
        if (result instanceof Result.Success) {
            handleBackupResult((Result.Success) result);
        } else if (result instanceof Result.LimitedSuccess) {
            handleBackupResult((Result.LimitedSuccess) result);
        } else if (result instanceof Result.Skip) {
            // a skipped run leaves the screen unchanged
        } else if (result instanceof Result.Empty) {
            onBackupCancelled();
        } else if (result instanceof Result.Failure) {
            handleMessageResult((Result.Failure) result);
        }
    }

    /**
     * Setting pauseFlag before mapping the error code means a view recreated after a failure opens
     * in the paused state through isBackupActive.
     */
    private void handleMessageResult(Result.Failure result) {
        if (!isAdded()) {
            return;
        }
        pauseFlag = true;
        handleBackupErrorCode(result.getErrorCode(), result.getErrorId(), result.getErrorMessage());
    }

    /**
     * finishFlag is set before updateProgressBar so a complete run can show 100. For example, with
     * 200 of 200 backed up the ring reads 100, while the same counts during a run are capped at
     * 99.
     */
    private void handleBackupResult(Result.Success result) {
        if (!isAdded()) {
            return;
        }
        finishFlag = true;
        int totalCount = result.getTotalCount().getTotal();
        int completeCount = result.getTotalCount().getBackedUpCount();
        updateProgressBar(totalCount, completeCount);
        updateRemaining(totalCount, completeCount);
        handleResultState(result);
    }

    /**
     * Reports total minus completed. For example, a total of 120 with 45 backed up reports 75.
     */
    private void updateRemaining(int total, int complete) {
        if (remainingListener != null) {
            remainingListener.onRemainingChanged(total - complete);
        }
    }

    /**
     * Same steps as the Success overload, so a run that stopped at a limit also counts as finished
     * for the progress ring.
     */
    private void handleBackupResult(Result.LimitedSuccess result) {
        if (!isAdded()) {
            return;
        }
        finishFlag = true;
        int totalCount = result.getTotalCount().getTotal();
        int completeCount = result.getTotalCount().getBackedUpCount();
        updateProgressBar(totalCount, completeCount);
        updateRemaining(totalCount, completeCount);
        handleResultState(result);
    }

    @Override
    public void showBackupHint(String hint) {
        if (isAdded() && !isRemoving()) {
            yahooIdText.setText(getString(R.string.message_bracket_yahoo_id, hint));
            yahooIdText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showIdleStatus() {
        // showIdleStatus shows the service-info badge and showRestartStatus hides it. The
        // presenter chooses between the two.
        serviceInfoBadge.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBackupHint() {
        if (isAdded() && !isRemoving()) {
            yahooIdText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBackupMessage(String message) {
        if (isAdded() && !isRemoving()) {
            nicknameText.setText(message);
            nicknameText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void sendPageLog() {
        // Sends the page-view events in a fixed order: the cookie is generated first, then the
        // view logs, then the screen trackers.
        analyticsLogger.generateEICookie();
        analyticsLogger.logViewWithStatus();
        analyticsLogger.logView(WorkerEventFactory.navigationLog());
        screenLogger.sendScreenEnd();
        eventLogger.trackScreen();
    }

    @Override
    public void hideBackupMessage() {
        if (isAdded() && !isRemoving()) {
            nicknameText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPresenter(BackupStatusPresenter presenter) {
        backupManager = presenter;
    }

    @Override
    public void showErrorStatus() {
        updateStatus(BackupStatus.STATUS_QUOTA_OVER);
    }

    @Override
    public void showRestartStatus() {
        serviceInfoBadge.setVisibility(View.GONE);
    }

    @Override
    public void showRestartLimitMessage() {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.error_not_wifi));
        builder.message(getString(R.string.message_pending_network_not_wifi));
        builder.positiveButton(getString(R.string.close));
        builder.negativeButton(getString(R.string.dialog_backup_error_no_wifi_change_setting));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 8);
        showDialogOrDefer(builder.build());
    }

    @Override
    public void showMobileLimitStatus() {
        updateStatus(BackupStatus.STATUS_SUBSCRIPTION_PURCHASE);
    }

    /**
     * Acts on the status stored by the last updateStatus call, not on the current job state. For
     * example, after error code 308 the stored STATUS_SUSPEND_USER makes the button open the login
     * action. Statuses whose footer hides the button, such as STATUS_FINISHED, fall through to the
     * default case.
     */
    private void handleFooterButtonClick() {
        BackupStatus currentStatus = status;
        switch (currentStatus) {
            case STATUS_LIMIT_OVER:
                showMobileLimitRestartDialog();
                analyticsLogger.logClick("start", "limit");
                break;
            case STATUS_LIMIT_OVER_FROM_SERVER:
                showRestartDialog(getString(R.string.dialog_backup_restart_message_ignore_limit),
                        getString(R.string.dialog_backup_restart_hint_ignore_limit));
                analyticsLogger.logClick("start", "limit");
                break;
            // Pause and pending both restart through the user-start path and switch the ring to
            // loading straight away, before any progress arrives.
            case STATUS_PAUSE:
                startBackupByUser();
                progressView.showLoading();
                analyticsLogger.logClick("start", "now");
                break;
            case STATUS_PENDING:
                startBackupByUser();
                progressView.showLoading();
                analyticsLogger.logClick("start", "now");
                break;
            case STATUS_SETTINGS_OFF:
                openSettingsAt(SettingsTopActivity.ScrollPosition.SCROLL_POSITION_BACKUP_TARGET);
                analyticsLogger.logClick("setting", "btn");
                break;
            case STATUS_PERMISSIONS_OFF:
                showPermissionDenied();
                break;
            case STATUS_LOGIN_EXPIRED:
            case STATUS_SUSPEND_USER:
                launchAccountAction();
                break;
            case STATUS_QUOTA_OVER:
                openSettingsAt(SettingsTopActivity.ScrollPosition.SCROLL_POSITION_STORAGE);
                analyticsLogger.logClick("cap_cnf", "btn");
                break;
            // Resets the app through AppResetter and forgets the root folder id instead of opening
            // a screen.
            case STATUS_SPACE_NOT_EXISTS:
                resetStorageNotice();
                break;
            case STATUS_NOT_YBOX_USER:
                launchBoxActivation();
                break;
            // Both statuses share the user-start path and are told apart only for the click log.
            case STATUS_SKIPPED_DATA_EXISTS:
            case STATUS_RESULT_DATA_NOT_EXISTS:
                startBackupByUser();
                progressView.showLoading();
                if (currentStatus == BackupStatus.STATUS_SKIPPED_DATA_EXISTS) {
                    analyticsLogger.logClick("skp_dat_ex", "btn");
                } else if (currentStatus == BackupStatus.STATUS_RESULT_DATA_NOT_EXISTS) {
                    analyticsLogger.logClick("res_not_ex", "btn");
                }
                break;
            case STATUS_SERVER_LOAD:
                // Starts the server-load forced backup directly, without a confirmation dialog.
                forceBackupOnServerLoad();
                break;
            case STATUS_CAP_LIMIT_EXCEEDED:
                openHelpArticle();
                analyticsLogger.logClickWithPos("inf_lmt", "hlp", "0");
                break;
            case STATUS_SUBSCRIPTION_PURCHASE:
                openSubscription();
                analyticsLogger.logClick("cap_add", "btn");
                break;
            default:
                // no action
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The four registered views are told apart by id. Any other id does nothing.
        int viewId = view.getId();
        if (viewId == R.id.button_settings_top) {
            openSettingsFromNav();
        } else if (viewId == R.id.button_cancel_backup) {
            cancelBackup();
        } else if (viewId == R.id.button_backup_footer_message) {
            handleFooterButtonClick();
        } else if (viewId == R.id.layout_backup_on_finish_count_tap_container) {
            openBackupTargetSettings();
        }
    }

    private void openSettings() {
        // A null position makes openSettingsAt omit the scroll extra, so settings open at the top.
        openSettingsAt(null);
    }

    private void openBackupTargetSettings() {
        openSettingsAt(SettingsTopActivity.ScrollPosition.SCROLL_POSITION_BACKUP_TARGET);
        // One tap is logged as three clicks, one for each backup target shown in the finish
        // counts.
        analyticsLogger.logClick("comp", "adrs");
        analyticsLogger.logClick("comp", "photo");
        analyticsLogger.logClick("comp", "movie");
    }

    private void launchBoxActivation() {
        Intent intent = new Intent(getActivity(), BoxActivationActivity.class);
        boxActivationLauncher.launch(intent);
    }

    private void launchAccountAction() {
        Intent intent = new Intent(getActivity(), AccountActionActivity.class);
        intent.setAction(AccountActionActivity.ACTION_LOGIN);
        accountActionLauncher.launch(intent);
    }

    private void onAppSettingsResult(ActivityResult result) {
        // The result code is ignored, so returning from the app-details screen in any way starts
        // the app-launch backup path.
        startBackupAfterResult();
    }

    private void onRestoreResult(ActivityResult result) {
        // The handover happens only when restore confirmation is pending and activation returned
        // RESULT_OK. Otherwise nothing happens and the status screen stays as it is.
        if (preferences.isConfirmRestoreVcf() && result.getResultCode() == Activity.RESULT_OK) {
            Activity activity = getActivity();
            // The activity can be gone when the result is delivered, and then the handover is
            // skipped.
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity, RestoreVcfActivity.class);
            Intent destIntent = new Intent(activity, MainActivity.class);
            // RestoreVcfActivity receives a pending intent that reopens MainActivity when it is
            // done. The current activity is then finished so it is not left underneath.
            intent.putExtra(RestoreVcfActivity.EXTRA_PENDING_INTENT,
                    PendingIntentsKt.getActivityPendingIntent(activity, destIntent));
            startActivity(intent);
            activity.finish();
        }
    }

    private void onAccountResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startBackupAfterResult();
        }
    }

    /**
     * The scroll target is passed as the enum constant's name string under "key_scroll_position".
     */
    private void openSettingsAt(SettingsTopActivity.ScrollPosition position) {
        Intent intent = new Intent(getActivity(), SettingsTopActivity.class);
        if (position != null) {
            intent.putExtra("key_scroll_position", position.name());
        }
        startActivity(intent);
    }

    /**
     * The progress view is resumed first in every case. Codes 201, 204 and 205 lead to the
     * login-expired footer. Codes 302 and 304 set no status here and leave it to the presenter's
     * storage quota check. A 500 counts as the not-service-user case only when the message equals
     * ErrorCode.NOT_SERVICE_USER; any other 500 falls to the generic pending branch.
     */
    private void handleBackupErrorCode(int code, String id, String message) {
        // The progress view is resumed before the code is mapped.
        setProgressRunning(true);
        if (code != 201 && code != 204 && code != 205) {
            if (code != 302 && code != 304) {
                if (code == 303) {
                    showSpaceNotExistsError();
                    updateStatus(BackupStatus.STATUS_SPACE_NOT_EXISTS);
                } else if (code == 307 || (code == 500 && ErrorCode.NOT_SERVICE_USER.code.equals(message))) {
                    updateStatus(BackupStatus.STATUS_NOT_YBOX_USER);
                } else if (code == 308) {
                    updateStatus(BackupStatus.STATUS_SUSPEND_USER);
                } else if (code == 401) {
                    updateStatus(BackupStatus.STATUS_PERMISSIONS_OFF);
                } else if (code == 502) {
                    // Error 502 consults the cached server-load info for an active target. With an
                    // active target the server-load dialog and status are shown, and without one
                    // the error is treated like any other pending error.
                    BackupSettings.BackupTarget active = ServerLoadHelper.findActiveItem(
                            ServerLoadHelper.loadCachedInfo(getContext()));
                    if (active != null) {
                        ServerLoadHelper.showDialog(getContext(), getParentFragmentManager(), active);
                        updateStatus(BackupStatus.STATUS_SERVER_LOAD);
                        // For an account type of 2 the footer button is hidden, so
                        // forceBackupOnServerLoad cannot be reached from the footer.
                        if (active.account.type == 2) {
                            footerButton.setVisibility(View.GONE);
                        }
                    } else {
                        showBackupError(code, id);
                        updateStatus(BackupStatus.STATUS_PENDING);
                    }
                } else if (code == 1) {
                    updateStatus(BackupStatus.STATUS_SETTINGS_OFF);
                } else if (code == 4) {
                    // showBackupError handles code 4 by asking the presenter to check the restart
                    // limit, not by opening a dialog. The footer then waits for Wi-Fi with its
                    // button hidden.
                    showBackupError(code, id);
                    updateStatus(BackupStatus.STATUS_NETWORK_NOT_WIFI);
                } else if (code == 505) {
                    showCapLimitError();
                    updateStatus(BackupStatus.STATUS_CAP_LIMIT_EXCEEDED);
                } else {
                    showBackupError(code, id);
                    updateStatus(BackupStatus.STATUS_PENDING);
                }
            } else {
                backupManager.checkRestartRequired();
            }
        } else {
            updateStatus(BackupStatus.STATUS_LOGIN_EXPIRED);
        }
    }

    /**
     * The second argument receives the error id from handleBackupErrorCode, and that id is what
     * appears in the "other error" dialog. Codes 2 and 6 show the network dialog, 4 checks the
     * restart limit, 5 shows the Wi-Fi disconnect notice and 506 the maintenance dialog. Any other
     * code shows the id dialog, or the generic server dialog when the id is empty.
     */
    private void showBackupError(int code, String message) {
        if (code == 2 || code == 6) {
            showNetworkError();
        } else if (code == 4) {
            backupManager.checkRestartLimit(System.currentTimeMillis());
        } else if (code == 5) {
            showWifiDisconnectError();
        } else if (code == 506) {
            showMaintenanceError();
        } else if (!TextUtils.isEmpty(message)) {
            showOtherError(message);
        } else {
            // The generic server dialog sets no target fragment, so closing it sends nothing back
            // to onActivityResult.
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.error_server));
            builder.message(getString(R.string.message_failed_to_backup_description));
            builder.negativeButton(getString(R.string.ok));
            builder.setCancelable(false);
            showDialogOrDefer(builder.build());
        }
    }

    private void openRestartHelp() {
        // Opened in a browser from onActivityResult when the pause, other-error or network dialogs
        // return RESULT_CANCELED.
        BrowserLauncher.launch(getActivity(), Uri.parse("https://support.example/article/restart"));
    }

    private void openHelpArticle() {
        // Reached from the cap-limit footer button and from the cap-limit dialog's help button.
        BrowserLauncher.launch(getActivity(), Uri.parse("https://support.example/article/cap-limit"));
    }

    private void openSubscription() {
        // The intent comes from the Kotlin companion helper, so this screen does not choose any
        // extras.
        Intent intent = SubscriptionActivity.Companion.createDefaultIntent(getActivity());
        startActivity(intent);
    }

    /**
     * uploadLimitFlag holds isForceBackupOnServerLoad from the most recent LimitedSuccess with an
     * upload-limit reason. It stays false until one arrives.
     */
    private void forceBackupOnUploadLimit() {
        BackupTaskWorker.startForceBackupOnUploadLimit(getContext(), uploadLimitFlag);
    }

    private void forceBackupOnServerLoad() {
        // Unlike forceBackupOnUploadLimit, this call passes no flag.
        BackupTaskWorker.startForceBackupOnServerLoad(getContext());
    }

    /**
     * Routes results of dialogs that use target-fragment request codes. 401 opens app details on
     * OK, 101 forces the upload-limit backup on OK, and 1 resets storage on OK. 2, 3 and 7 open
     * the restart help on cancel, 5 logs close or opens help, 8 opens auto-backup settings on
     * cancel, and 10 starts the backup whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 401) {
            if (resultCode == Activity.RESULT_OK) {
                Context context = getActivity();
                if (context != null) {
                    // Some devices have no app-details screen. The launch then fails with
                    // ActivityNotFoundException and a toast is shown instead.
                    try {
                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                        appSettingsLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, getString(R.string.message_failed_to_app_details), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // The bounce starts before the forced restart so feedback appears before the first
                // progress update.
                progressView.startBounce();
                forceBackupOnUploadLimit();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                resetStorageNotice();
            }
        } else if (requestCode != 2 && requestCode != 7 && requestCode != 3) {
            if (requestCode == 5) {
                if (resultCode == Activity.RESULT_OK) {
                    analyticsLogger.logClickWithPos("inflmt_dlg", "close", "0");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    openHelpArticle();
                    analyticsLogger.logClickWithPos("inflmt_dlg", "hlp", "0");
                }
            } else if (requestCode == 8) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    openSettingsAt(SettingsTopActivity.ScrollPosition.SCROLL_POSITION_AUTO_BACKUP);
                }
            } else if (requestCode == 10) {
                // Any result from the backup-impossible dialog, positive or not, leads to the same
                // start-and-resume pair as a normal launch.
                startBackup(false);
                resumeBackupIfNeeded();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            openRestartHelp();
        }
        // Passed on to super after the local routing, so every request code also reaches the
        // default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only for the events it handles: CREATE and LINK_CLICK of the mobile-limit
     * restart dialog, and CREATE of the partial-permission dialog. Every other event returns false
     * and is left to the dispatcher.
     */
    @Override
    public boolean onDialogEvent(int requestCode, DialogResultDispatcher.DialogEvent event, Bundle extra) {
        if (requestCode == RestartRequestCode.REQUEST_CODE_BACKUP_MOBILE_LIMIT_RESTART.getCode()) {
            switch (event) {
                case CREATE:
                    restartDialogHelper.reportWifiState();
                    return true;
                case LINK_CLICK:
                    restartDialogHelper.reportLink();
                    return true;
                default:
                    break;
            }
        } else if (requestCode == RestartRequestCode.REQUEST_CODE_PERMISSION_PARTIALLY_GRANTED.getCode()) {
            switch (event) {
                case CREATE:
                    analyticsLogger.logView(WorkerEventFactory.permissionPartiallyDialogLog());
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType buttonEvent, Bundle extra) {
        // The raw code is first mapped to a RestartRequestCode. Codes outside the three handled
        // ones return false, and the handlers throw IllegalArgumentException for button types they
        // do not expect.
        switch (RestartRequestCode.fromCode(requestCode)) {
            case REQUEST_CODE_BACKUP_MOBILE_LIMIT_RESTART:
                return handleMobileLimitRestartButton(buttonEvent);
            case REQUEST_CODE_MAINTENANCE_ERROR:
                return handleMaintenanceButton(buttonEvent);
            case REQUEST_CODE_PERMISSION_PARTIALLY_GRANTED:
                return handlePermissionPartiallyGranted(buttonEvent);
            default:
                return false;
        }
    }

    /**
     * A dialog parked while detached is discarded rather than kept. While the available-area
     * dialog is present the parked dialog stays in the slot for a later resume.
     */
    private void showPendingErrorDialog() {
        if (!isAdded()) {
            pendingDialog = null;
            return;
        }
        if (pendingDialog != null && !hasAnyDialog(getParentFragmentManager(),
                new String[]{"jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog"})) {
            pendingDialog.show(getParentFragmentManager(), "error_dialog");
            pendingDialog = null;
        }
    }

    /**
     * A dismissal requested while detached is dropped. When it is carried out, a missing
     * "error_dialog" simply clears the request.
     */
    private void dismissPendingError() {
        if (!isAdded()) {
            pendingDismiss = false;
            return;
        }
        if (pendingDismiss) {
            FragmentManager fm = getParentFragmentManager();
            DialogFragment dialog = (DialogFragment)fm.findFragmentByTag("error_dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
            pendingDismiss = false;
        }
    }

    /**
     * Parks the dialog when the fragment is not resumed or the available-area dialog is showing.
     * Otherwise it is shown under the shared "error_dialog" tag, which is the tag
     * dismissErrorDialog and dismissPendingError look for.
     */
    private void showDialogOrDefer(DialogFragment dialog) {
        if (!isResumed() || hasAnyDialog(getParentFragmentManager(),
                new String[]{"jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog"})) {
            pendingDialog = dialog;
        } else {
            dialog.show(getParentFragmentManager(), "error_dialog");
        }
    }

    /**
     * The tag check keeps a second restart dialog from stacking on top of one that is still open.
     * The OK result arrives as request 101 in onActivityResult.
     */
    private void showRestartDialog(String message, String hint) {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        if (fm.findFragmentByTag("tag_backup_restart_dialog") != null) {
            return;
        }
        RestartDialogFragment dialog = RestartDialogFragment.newInstance(message, hint);
        dialog.setTargetFragment(this, 101);
        dialog.show(fm, "tag_backup_restart_dialog");
    }

    /**
     * The view log is sent before the dialog is built, so it is recorded even if the dialog is
     * parked. On request 5 the positive button only logs, while the negative button opens help.
     */
    private void showCapLimitError() {
        analyticsLogger.logView(WorkerEventFactory.inflationLimitDialogLog());
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.dialog_backup_error_cap_limit_exceeded_title));
        builder.message(getString(R.string.dialog_backup_error_cap_limit_exceeded_message));
        builder.positiveButton(getString(R.string.close));
        builder.negativeButton(getString(R.string.confirm_help));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 5);
        showDialogOrDefer(builder.build());
    }

    /**
     * This dialog reports through the DialogResultDispatcher callbacks, not onActivityResult. It
     * is shown directly, without the resumed check that showDialogOrDefer applies.
     */
    private void showMobileLimitRestartDialog() {
        if (!isAdded()) {
            return;
        }
        String title = getString(R.string.dialog_backup_restart_message);
        String message = getString(R.string.dialog_backup_restart_hint);
        String link = getString(R.string.dialog_backup_restart_link_text);
        app.dialog4.ConfirmDialogFragment dialog = new app.dialog4.ConfirmDialogFragment.Builder()
                .setTitle(title)
                .setMessage(message)
                .setLink(link, "https://support.example/article/restart")
                .setPositiveButton(getString(R.string.dialog_backup_restart_ok))
                .setNegativeButton(getString(R.string.dialog_backup_restart_cancel))
                .setTargetFragment2(this, RestartRequestCode.REQUEST_CODE_BACKUP_MOBILE_LIMIT_RESTART.getCode())
                .build();
        dialog.show(getParentFragmentManager(), RestartType.MOBILE_LIMIT_RESTART.getName());
    }

    /**
     * Skipped when a dialog with its own tag or any of the blocking tags is present, so repeated
     * results do not stack copies. The dialog cannot be cancelled, which makes request 10 the only
     * way out.
     */
    private void showBackupImpossibleDialog(boolean immediate) {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        if (hasDialogWithTag(fm, "backup_impossible_dialog")) {
            return;
        }
        BackupImpossibleDialog dialog = new BackupImpossibleDialog(immediate);
        dialog.setCancelable(false);
        dialog.setTargetFragment(this, 10);
        dialog.show(fm, "backup_impossible_dialog");
    }

    /**
     * The positive button starts the forced upload-limit backup with the flag kept from the last
     * limited result. The negative button only records the cancel.
     */
    private boolean handleMobileLimitRestartButton(DialogResultDispatcher.ButtonType buttonEvent) {
        switch (buttonEvent) {
            case POSITIVE:
                restartDialogHelper.reportStart();
                progressView.startBounce();
                forceBackupOnUploadLimit();
                return true;
            case NEGATIVE:
                restartDialogHelper.reportCancel();
                return true;
            default:
                throw new IllegalArgumentException("MobileLimitRestart buttonEvent must be Pos/Neg:" + buttonEvent);
        }
    }

    /**
     * The single positive button logs the click and opens the maintenance notice page.
     */
    private boolean handleMaintenanceButton(DialogResultDispatcher.ButtonType buttonEvent) {
        switch (buttonEvent) {
            case POSITIVE:
                analyticsLogger.logClick("api_mnt_dlg", "lnk");
                Uri uri = Uri.parse("https://info.example/notice/index.html");
                IntentUtils.viewUri(getContext(), uri);
                return true;
            default:
                throw new IllegalArgumentException("MobileLimitRestart buttonEvent must be Pos/Neg:" + buttonEvent);
        }
    }

    /**
     * The positive button leads to the app-details screen through openAppDetailsSettings, and both
     * buttons are logged.
     */
    private boolean handlePermissionPartiallyGranted(DialogResultDispatcher.ButtonType buttonEvent) {
        switch (buttonEvent) {
            case POSITIVE:
                analyticsLogger.logClick("pm_pt_dlg", "setting");
                openAppDetailsSettings();
                return true;
            case NEGATIVE:
                analyticsLogger.logClick("pm_pt_dlg", "cancel");
                return true;
            default:
                throw new IllegalArgumentException("PermissionPartiallyGranted buttonEvent must be Pos/Neg:" + buttonEvent);
        }
    }

    /**
     * Makes the message and button visible every time. Statuses that need no button hide it again
     * right after this call returns.
     */
    private void setFooter(int headText, int messageText, int buttonText, int buttonBackground, int textColorRes) {
        totalStatusText.setText(headText);
        footerMessageText.setText(messageText);
        footerMessageText.setVisibility(View.VISIBLE);
        footerButton.setText(buttonText);
        footerButton.setBackgroundResource(buttonBackground);
        footerButton.setTextColor(getColorCompat(getContext(), textColorRes));
        footerButton.setVisibility(View.VISIBLE);
    }

    private void showPrimaryFooter(int headText, int messageText, int buttonText) {
        // The primary style uses a white rounded button with navy text, and the warning style an
        // orange button with white text.
        setFooter(headText, messageText, buttonText, R.drawable.btn_medium_white_rounded, R.color.navy);
    }

    private void showWarningFooter(int headText, int messageText, int buttonText) {
        setFooter(headText, messageText, buttonText, R.drawable.btn_medium_orange_rounded, R.color.white);
    }

    /**
     * Progress takes priority when both flags are true. For example, (true, true) shows only the
     * progress footer, (false, true) only the message footer, and (false, false) hides both.
     */
    private void setFooterVisibility(boolean showProgress, boolean showMessage) {
        int progressVisibility = View.GONE;
        int messageVisibility = View.GONE;
        if (!showProgress) {
            if (showMessage) {
                progressVisibility = View.GONE;
                messageVisibility = View.VISIBLE;
            }
        } else {
            progressVisibility = View.VISIBLE;
            messageVisibility = View.GONE;
        }

        // The item animation follows the progress footer, running while it is visible and stopped
        // otherwise.
        if (itemProgressView != null) {
            if (showProgress) {
                itemProgressView.startAnimation();
            } else {
                itemProgressView.stopAnimation();
            }
        }

        footerProgressLayout.setVisibility(progressVisibility);
        footerMessageLayout.setVisibility(messageVisibility);
    }

    private boolean hasMediaPermission() {
        // True when either images or videos are enabled. Only then does a partial consent lead to
        // the permission dialog.
        return permissionChecker.isEnabledFor(MediaCategory.IMAGE)
                || permissionChecker.isEnabledFor(MediaCategory.VIDEO);
    }

    /**
     * A category missing from the count map is shown as 0.
     */
    private void showFinishedResult(Result.Success result) {
        updateStatus(BackupStatus.STATUS_FINISHED);
        showFinishCounts(
                result.getCompleteCount().getCount(MediaCategory.ADDRESS_BOOK, 0),
                result.getCompleteCount().getCount(MediaCategory.IMAGE, 0),
                result.getCompleteCount().getCount(MediaCategory.VIDEO, 0)
        );
    }

    /**
     * After a Success, the too-large-files dialog takes priority over the partial-permission
     * dialog, so at most one of them is raised per result. A LimitedSuccess is mapped by its
     * reason, and an unknown reason leaves the screen unchanged.
     */
    private void handleResultState(Result result) {
        if (result instanceof Result.Success) {
            Result.Success success = (Result.Success) result;
            showFinishedResult(success);
            if (success.getTooLargeFilesExist()) {
                // When not resumed, the dialog waits for onResume through pendingImpossibleDialog
                // instead of going through pendingDialog.
                if (isResumed()) {
                    showBackupImpossibleDialog(false);
                } else {
                    pendingImpossibleDialog = true;
                }
            } else if (permissionStatus.getPermissionStatus() == ConsentStatus.PARTIALLY_GRANTED && hasMediaPermission()) {
                showPermissionPartialDialog();
            }
        } else if (result instanceof Result.LimitedSuccess) {
            Result.LimitedSuccess limited = (Result.LimitedSuccess) result;
            if (limited.getFinishedState() == Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT) {
                // Keeps the result's server-load flag so a later positive answer on the restart
                // dialog passes it to the forced backup.
                uploadLimitFlag = limited.isForceBackupOnServerLoad();
                progressView.cancelBounce();
                updateStatus(BackupStatus.STATUS_LIMIT_OVER);
            } else if (limited.getFinishedState() == Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT_ON_SERVER_LOAD) {
                uploadLimitFlag = limited.isForceBackupOnServerLoad();
                // Unlike the plain upload-limit case, this reason also resumes the progress view
                // before showing the waiting footer.
                setProgressRunning(true);
                progressView.cancelBounce();
                updateStatus(BackupStatus.STATUS_LIMIT_OVER_FROM_SERVER);
            } else if (limited.getFinishedState() == Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST) {
                setProgressRunning(true);
                updateStatus(BackupStatus.STATUS_SKIPPED_DATA_EXISTS);
                BackupTask.ErrorItem item = limited.getErrorItem();
                // The pause dialog needs an item to name, so without one only the footer is shown.
                if (item != null) {
                    showPauseError(item.getId(), item.getFilePath());
                }
            }
        }
    }

    /**
     * The wording depends on which media categories are enabled. For example, images on and videos
     * off gives the images text, while both on gives the combined text. Because handleResultState
     * requires at least one category, both-off does not arise from there.
     */
    private void showPermissionPartialDialog() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        if (hasDialogWithTag(fm, "permission_partially_granted_dialog")) {
            return;
        }
        String detail;
        if (permissionChecker.isEnabledFor(MediaCategory.IMAGE) && !permissionChecker.isEnabledFor(MediaCategory.VIDEO)) {
            detail = getString(R.string.dialog_backup_permission_partially_granted_images);
        } else if (!permissionChecker.isEnabledFor(MediaCategory.IMAGE) && permissionChecker.isEnabledFor(MediaCategory.VIDEO)) {
            detail = getString(R.string.dialog_backup_permission_partially_granted_videos);
        } else {
            detail = getString(R.string.dialog_backup_permission_partially_granted_images_and_videos);
        }
        app.dialog4.ConfirmDialogFragment dialog = new app.dialog4.ConfirmDialogFragment.Builder()
                .setTitle(getString(R.string.dialog_backup_permission_partially_granted_title))
                .setMessage(getString(R.string.dialog_backup_permission_partially_granted_message_format, detail))
                .setPositiveButton(getString(R.string.dialog_backup_permission_partially_granted_setting))
                .setNegativeButton(getString(R.string.dialog_backup_permission_partially_granted_cancel))
                .setTargetFragment2(this, RestartRequestCode.REQUEST_CODE_PERMISSION_PARTIALLY_GRANTED.getCode())
                .build();
        dialog.show(fm, "permission_partially_granted_dialog");
    }

    /**
     * The dialog shows the id, the file name and the parent directory taken from the path. Its
     * negative button, on request 3, opens the help page.
     */
    private void showPauseError(String id, String path) {
        File file = new File(path);
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.fragment_backup_pause_error_title));
        builder.message(getString(R.string.fragment_backup_pause_error_message_format, id, file.getName(), file.getParent()));
        builder.positiveButton(getString(R.string.close));
        builder.negativeButton(getString(R.string.confirm_help));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 3);
        showDialogOrDefer(builder.build());
    }

    private void showMaintenanceError() {
        // The log is sent even when showDialogOrDefer parks the dialog. With only a positive
        // button, onButtonClick is the dialog's only route back.
        analyticsLogger.logView(WorkerEventFactory.apiMaintenanceDialogLog());
        app.dialog4.ConfirmDialogFragment dialog = new app.dialog4.ConfirmDialogFragment.Builder()
                .setTitle(getString(R.string.title_for_maintenance))
                .setMessage(getString(R.string.message_for_maintenance))
                .setPositiveButton(getString(R.string.show_detail))
                .setCancelable(false)
                .setTargetFragment2(this, RestartRequestCode.REQUEST_CODE_MAINTENANCE_ERROR.getCode())
                .build();
        showDialogOrDefer(dialog);
    }

    private void showRateStatus() {
        // The rate text is the neutral headline used when no other status applies, while preparing
        // and while uploading.
        totalStatusText.setText(R.string.fragment_backup_status_rate);
    }

    /**
     * status is assigned before the footer changes, so a tap in between acts on the new value.
     * Every branch ends by resetting the thumbnail row and showing the message footer when
     * footerVisible is true. The item animation that updateThumbnail starts is stopped at once by
     * setFooterVisibility(false, …).
     */
    private void updateStatus(BackupStatus newStatus) {
        boolean footerVisible = false;
        status = newStatus;
        switch (newStatus) {
            case STATUS_LIMIT_OVER:
                showPrimaryFooter(R.string.fragment_backup_status_limit_over,
                        R.string.fragment_backup_footer_message_limit_over,
                        R.string.fragment_backup_footer_button_limit_over);
                analyticsLogger.logView(WorkerEventFactory.startLimitLog());
                footerVisible = true;
                break;
            case STATUS_LIMIT_OVER_FROM_SERVER:
                showPrimaryFooter(R.string.fragment_backup_status_waiting,
                        R.string.fragment_backup_footer_message_limit_over_from_server,
                        R.string.fragment_backup_footer_button_limit_over_from_server);
                analyticsLogger.logView(WorkerEventFactory.startLimitLog());
                footerVisible = true;
                break;
            case STATUS_PAUSE:
                showPrimaryFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_pause,
                        R.string.fragment_backup_footer_button_retry);
                analyticsLogger.logView(WorkerEventFactory.startNowLog());
                footerVisible = true;
                break;
            case STATUS_PENDING:
                showPrimaryFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_pending_open_help,
                        R.string.fragment_backup_footer_button_retry);
                analyticsLogger.logView(WorkerEventFactory.startNowLog());
                footerVisible = true;
                break;
            case STATUS_SETTINGS_OFF:
                showWarningFooter(R.string.fragment_backup_status_cannot_backup,
                        R.string.fragment_backup_footer_message_settings_off,
                        R.string.fragment_backup_footer_button_settings_off);
                analyticsLogger.logView(WorkerEventFactory.settingLog());
                footerVisible = true;
                break;
            case STATUS_PERMISSIONS_OFF:
                showWarningFooter(R.string.fragment_backup_status_cannot_backup,
                        R.string.fragment_backup_footer_message_permissions_off,
                        R.string.fragment_backup_footer_button_permissions_off);
                footerVisible = true;
                break;
            case STATUS_LOGIN_EXPIRED:
                showWarningFooter(R.string.fragment_backup_status_login_expired,
                        R.string.fragment_backup_footer_message_login_expired,
                        R.string.fragment_backup_footer_button_login_expired);
                footerVisible = true;
                break;
            case STATUS_QUOTA_OVER:
                showWarningFooter(R.string.fragment_backup_status_quota_over,
                        R.string.fragment_backup_footer_message_quota_over,
                        R.string.fragment_backup_footer_button_quota_over);
                analyticsLogger.logView(WorkerEventFactory.capacityConfirmLog());
                footerVisible = true;
                break;
            case STATUS_SPACE_NOT_EXISTS:
                showWarningFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_space_not_exists,
                        R.string.fragment_backup_footer_button_space_not_exists);
                footerVisible = true;
                break;
            case STATUS_NOT_YBOX_USER:
                showWarningFooter(R.string.fragment_backup_status_not_ybox_user,
                        R.string.fragment_backup_footer_message_not_ybox_user,
                        R.string.fragment_backup_footer_button_not_ybox_user);
                footerVisible = true;
                break;
            case STATUS_SUSPEND_USER:
                showWarningFooter(R.string.fragment_backup_status_cannot_backup,
                        R.string.fragment_backup_footer_message_suspend_user,
                        R.string.fragment_backup_footer_button_suspend_user);
                footerVisible = true;
                break;
            case STATUS_SKIPPED_DATA_EXISTS:
                showPrimaryFooter(R.string.fragment_backup_status_skipped_data_exists,
                        R.string.fragment_backup_footer_message_skipped_data_exists,
                        R.string.fragment_backup_footer_button_retry);
                analyticsLogger.logView(WorkerEventFactory.skipDataExistLog());
                footerVisible = true;
                break;
            case STATUS_RESULT_DATA_NOT_EXISTS:
                showPrimaryFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_result_data_not_exists,
                        R.string.fragment_backup_footer_button_result_data_not_exists);
                analyticsLogger.logView(WorkerEventFactory.resultNotExistLog());
                footerVisible = true;
                break;
            case STATUS_SERVER_LOAD:
                showWarningFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_server_load,
                        R.string.fragment_backup_footer_button_retry);
                footerVisible = true;
                break;
            case STATUS_FINISHED:
                showPrimaryFooter(R.string.fragment_backup_status_rate,
                        R.string.fragment_backup_footer_message_finished,
                        R.string.fragment_backup_footer_button_finished);
                // The finished footer keeps its text but hides the button, so tapping the footer
                // area does nothing.
                footerButton.setVisibility(View.GONE);
                footerVisible = true;
                break;
            case STATUS_NETWORK_NOT_WIFI:
                showPrimaryFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_waiting_connection_wifi,
                        R.string.fragment_backup_footer_button_pause);
                // While waiting for Wi-Fi there is no button, because the run resumes by itself.
                footerButton.setVisibility(View.GONE);
                footerVisible = true;
                break;
            case STATUS_CAP_LIMIT_EXCEEDED:
                showPrimaryFooter(R.string.fragment_backup_status_pause,
                        R.string.fragment_backup_footer_message_cap_limit_exceeded,
                        R.string.fragment_backup_footer_button_here_for_details);
                analyticsLogger.logView(WorkerEventFactory.inflationLimitLog());
                footerVisible = true;
                break;
            case STATUS_SUBSCRIPTION_PURCHASE:
                showWarningFooter(R.string.fragment_backup_status_quota_over,
                        R.string.fragment_backup_footer_message_quota_over,
                        R.string.fragment_backup_footer_button_subscription_purchase);
                analyticsLogger.logView(WorkerEventFactory.capacityAddLog());
                footerVisible = true;
                break;
            default:
                break;
        }
        updateThumbnail(null, null);
        setFooterVisibility(false, footerVisible);
    }

    private void resetStorageNotice() {
        // Clearing the root folder id after the app reset makes the next backup look up or create
        // its storage folder again.
        AppResetter.reset(getActivity());
        preferences.setRootFolderUniqId(null);
    }

    private void openAppDetailsSettings() {
        // Continues to the app-details screen only when PermissionUtils.requestOptionalPermissions
        // returns true. The result returns through appSettingsLauncher, which restarts the backup.
        if (PermissionUtils.requestOptionalPermissions(getActivity(), 2)) {
            Context context = getActivity();
            if (context != null) {
                try {
                    Uri packageUri = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
                    appSettingsLauncher.launch(intent);
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(context, getString(R.string.message_failed_to_app_details), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Added with a direct transaction on the activity's fragment manager under "notice_dialog". It
     * bypasses showDialogOrDefer, so it is neither parked nor counted by the blocking-tag checks.
     */
    private void showNoticeDialog(String title, String message, String positive, String neutral, String negative, boolean useHtml, int requestCode) {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setCancelable(false);
        builder.title(title);
        builder.message(message);
        builder.positiveButton(positive);
        builder.neutralButton(neutral);
        builder.negativeButton(negative);
        builder.spanned(useHtml);
        builder.setTargetFragment(this, requestCode);
        ConfirmDialogFragment dialog = builder.build();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "notice_dialog");
        transaction.commit();
    }

    private void showPermissionDenied() {
        // The notice appears only when PermissionUtils.requestRequiredPermissions returns true.
        // Its positive answer returns as request 401, which opens app details.
        if (!PermissionUtils.requestRequiredPermissions(getActivity(), 2)) {
            return;
        }
        String message = getString(R.string.dialog_notice_message_permission_denied);
        showNoticeDialog(null, message, getString(R.string.go_setting), null,
                getString(R.string.close), true, 401);
    }

    /**
     * The dialog targets request 7, and onActivityResult opens the restart help when it returns
     * RESULT_CANCELED.
     */
    private void showNetworkError() {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.error_network));
        builder.message(getString(R.string.message_network_error));
        builder.positiveButton(getString(R.string.close));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 7);
        showDialogOrDefer(builder.build());
    }

    /**
     * Besides the caller's own tag, the first-backup settings, available-area and
     * update-notification dialogs also count. If any of them is present, no new dialog is stacked.
     */
    private boolean hasDialogWithTag(FragmentManager fm, String tag) {
        String[] tags = {
                tag,
                "tag_first_backup_settings_dialog",
                "jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog",
                "update_notification_dialog"
        };
        return hasAnyDialog(fm, tags);
    }

    private boolean hasAnyDialog(FragmentManager fm, String[] tags) {
        // Stops at the first tag found, and an empty array returns false.
        for (String tag : tags) {
            if (fm.findFragmentByTag(tag) != null) {
                return true;
            }
        }
        return false;
    }

    private void showWifiDisconnectError() {
        // No target fragment is set, so closing this notice sends nothing back.
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.error_wifi_disconnect));
        builder.message(getString(R.string.message_pending_network_state_change_wifi_to_mobile));
        builder.positiveButton(getString(R.string.ok));
        builder.setCancelable(false);
        showDialogOrDefer(builder.build());
    }

    private void showOtherError(String message) {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.error_other));
        // The id or message text is appended directly after the general-purpose prefix, and
        // request 2 opens help on cancel.
        builder.message(getString(R.string.message_pending_general_purpose) + message);
        builder.positiveButton(getString(R.string.close));
        builder.negativeButton(getString(R.string.confirm_help));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 2);
        showDialogOrDefer(builder.build());
    }

    private void showSpaceNotExistsError() {
        // The positive answer returns as request 1 with RESULT_OK, which resets storage through
        // resetStorageNotice.
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.dialog_backup_error_space_not_exists_title));
        builder.message(getString(R.string.dialog_backup_error_space_not_exists_message));
        builder.positiveButton(getString(R.string.dialog_backup_error_space_not_exists_now));
        builder.negativeButton(getString(R.string.dialog_backup_error_space_not_exists_later));
        builder.setCancelable(false);
        builder.setTargetFragment(this, 1);
        showDialogOrDefer(builder.build());
    }

    /**
     * Does nothing once the view is gone. For each category, the presenter's isFileAvailable check
     * chooses between the "on" icon with a count in navy and the "off" icon with the not-target
     * label in gray.
     */
    private void showFinishCounts(int addressCount, int imageCount, int videoCount) {
        View view = getView();
        if (view == null) {
            return;
        }
        ImageView addressIcon = view.findViewById(R.id.image_backup_on_finish_count_addressbook);
        TextView addressLabel = view.findViewById(R.id.text_backup_on_finish_count_addressbook);
        ImageView imageIcon = view.findViewById(R.id.image_backup_on_finish_count_image);
        TextView imageLabel = view.findViewById(R.id.text_backup_on_finish_count_image);
        ImageView videoIcon = view.findViewById(R.id.image_backup_on_finish_count_video);
        TextView videoLabel = view.findViewById(R.id.text_backup_on_finish_count_video);
        TextView imageSubLabel = view.findViewById(R.id.text_backup_on_finish_count_image_sub);
        TextView videoSubLabel = view.findViewById(R.id.text_backup_on_finish_count_video_sub);
        Context context = getContext();
        int activeColor = getColorCompat(context, R.color.navy);
        int inactiveColor = getColorCompat(context, R.color.gray);

        if (backupManager.isFileAvailable("vcf")) {
            addressIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_phonebook_on);
            // The address book shows complete or none rather than a number. For example, a count
            // of 3 shows complete and 0 shows none.
            addressLabel.setText(addressCount > 0 ? R.string.complete : R.string.none);
            addressLabel.setTextColor(activeColor);
        } else {
            addressIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_phonebook_off);
            addressLabel.setText(R.string.not_target);
            addressLabel.setTextColor(inactiveColor);
        }

        if (backupManager.isFileAvailable("image")) {
            imageIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_photo_on);
            // An enabled category shows its count even when it is 0, so zero new images still
            // appear as a formatted 0.
            imageLabel.setText(getString(R.string.message_simple_image_count_format, imageCount));
            imageLabel.setTextColor(activeColor);
            imageSubLabel.setText(getString(R.string.fragment_backup_on_finish_count_image_sub_text_format, imageCount));
            imageSubLabel.setVisibility(View.VISIBLE);
        } else {
            imageIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_photo_off);
            imageLabel.setText(R.string.not_target);
            imageLabel.setTextColor(inactiveColor);
            // INVISIBLE rather than GONE keeps the sub label's space, so the layout does not shift
            // between the enabled and disabled states.
            imageSubLabel.setVisibility(View.INVISIBLE);
        }

        if (backupManager.isFileAvailable("video")) {
            videoIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_movie_on);
            videoLabel.setText(getString(R.string.message_simple_video_count_format, videoCount));
            videoLabel.setTextColor(activeColor);
            videoSubLabel.setText(getString(R.string.fragment_backup_on_finish_count_video_sub_text_format, videoCount));
            videoSubLabel.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setImageResource(R.drawable.ic_ybkup_ic_instruction_movie_off);
            videoLabel.setText(R.string.not_target);
            videoLabel.setTextColor(inactiveColor);
            videoSubLabel.setVisibility(View.INVISIBLE);
        }

        finishCountContainer.setVisibility(View.VISIBLE);
        analyticsLogger.logView(WorkerEventFactory.completeLog());
    }

    private void hideFinishCounts() {
        finishCountContainer.setVisibility(View.GONE);
    }

    private void openSettingsFromNav() {
        openSettings();
        analyticsLogger.logClick("nav", "mu");
    }

    private void cancelBackup() {
        // Stops the job as a user cancellation and switches the ring to loading. The observer
        // later sees the CANCELLED state and shows the paused footer.
        stopBackup(true);
        stopProgressUpdate();
        analyticsLogger.logClick("stop", "btn");
    }

    private void showPreparingText() {
        // Shows the preparing headline and message but hides the footer button, so nothing can be
        // tapped while preparing.
        totalStatusText.setText(R.string.fragment_backup_status_preparing_data);
        footerMessageText.setText(R.string.fragment_backup_footer_message_preparing_data);
        footerMessageText.setVisibility(View.VISIBLE);
        footerButton.setVisibility(View.GONE);
    }

    /**
     * Both start paths hide the finish counts from the previous run before any new progress
     * arrives.
     */
    private void startBackup(boolean fromUser) {
        if (fromUser) {
            BackupTaskWorker.startBackupByUserStart(getContext());
        } else {
            BackupTaskWorker.startBackupByAppLaunch(getContext());
        }
        hideFinishCounts();
    }

    private void startBackupByUser() {
        // Used for every footer-driven retry, so those starts are reported as user starts.
        startBackup(true);
    }

    private void updateCountsFromData(Data data) {
        if (getActivity() == null) {
            return;
        }
        // Missing keys default to 0. A total of 0 then makes updateProgressBar show 100 instead of
        // dividing by zero.
        int totalCount = data.getInt("key_all_files_count", 0);
        int completeCount = data.getInt("key_backed_up_count", 0);
        updateProgressBar(totalCount, completeCount);
        updateRemaining(totalCount, completeCount);
    }

    private void showUploadingItem(String category, Uri uri) {
        updateThumbnail(category, uri);
        showRateStatus();
    }

    private void onUploadStep() {
        if (!isAdded()) {
            return;
        }
        showPreparingStatus();
    }

    private void handleUploadingFile(Data data) {
        if (!isAdded()) {
            return;
        }
        // The first uploaded file switches the footer from the message layout to the progress
        // layout, and later files leave it as it is.
        if (footerProgressLayout.getVisibility() != View.VISIBLE) {
            setFooterVisibility(true, false);
        }
        String fileType = data.getString("key_uploading_backup_target");
        String uriText = data.getString("key_uploading_content_uri");
        // Updates missing either the target or the URI are skipped. Only image, video and address
        // book targets reach updateThumbnail, so its unknown-category exception is not triggered
        // from here.
        if (fileType != null && uriText != null) {
            Uri uri = Uri.parse(uriText);
            if (TextUtils.equals(fileType, MediaCategory.IMAGE.name())
                    || TextUtils.equals(fileType, MediaCategory.VIDEO.name())) {
                showUploadingItem(fileType, uri);
            } else if (TextUtils.equals(fileType, MediaCategory.ADDRESS_BOOK.name())) {
                showUploadingItem(fileType, null);
            }
        }
    }

    /**
     * An empty category or the address book shows the preparing text and the blank image. Images
     * and videos are loaded with Glide, with both caches off because each thumbnail is shown only
     * once. Any other category throws IllegalArgumentException.
     */
    private void updateThumbnail(String category, Uri uri) {
        itemProgressView.startAnimation();
        if (!TextUtils.isEmpty(category)
                && !TextUtils.equals(category, MediaCategory.ADDRESS_BOOK.name())) {
            if (TextUtils.equals(category, MediaCategory.IMAGE.name())) {
                itemStatusText.setText(R.string.fragment_backup_item_status_uploading_image);
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true);
                Glide.with(this).load(uri).apply(options).into(thumbnailView);
            } else if (TextUtils.equals(category, MediaCategory.VIDEO.name())) {
                itemStatusText.setText(R.string.fragment_backup_item_status_uploading_video);
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true);
                Glide.with(this).load(uri).apply(options).into(thumbnailView);
            } else {
                throw new IllegalArgumentException("fileType is invalid value:" + category);
            }
        } else {
            itemStatusText.setText(R.string.fragment_backup_item_status_preparing_data);
            thumbnailView.setImageResource(R.drawable.ic_ybkup_img_blank);
        }
    }

    private void updateProgressBar(long total, long complete) {
        // A zero total shows 100 rather than dividing by zero, for example when the progress data
        // has no counts.
        int percent = total == 0L ? 100 : calculateProgressPercent(total, complete);
        progressView.setProgress(percent);
        progressView.resume();
    }

    private int calculateProgressPercent(long total, long complete) {
        // Computes the percentage of completed items. For example, 150 of 300 gives 50, and a
        // result of 100 while finishFlag is false is lowered to 99.
        int percent = (int) DecimalRounding.floorTo((double)complete / total * 100.0, 0);
        // 100% is shown only once the backup has finished
        if (!finishFlag && percent > 99) {
            return 99;
        }
        return percent;
    }

    private int getColorCompat(Context context, int colorResId) {
        // ContextCompat resolves the color for the given context's theme on all API levels.
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * Public so other screens can restart the backup. It uses the app-launch path, so such
     * restarts are not recorded as user starts.
     */
    public void startBackupAfterResult() {
        startBackup(false);
    }

    private void showPreparingStatus() {
        // Used when the UPLOAD step begins: the headline returns to the rate text, the thumbnail
        // resets, and the progress footer replaces the message footer.
        showRateStatus();
        updateThumbnail(null, null);
        setFooterVisibility(true, false);
    }

    private void onPrepareFinished() {
        if (!isAdded()) {
            return;
        }
        // A new run clears the pause and finish flags and then dismisses any leftover error
        // dialog. The dismissal is deferred to onResume when the fragment is not resumed.
        resetForPreparing();
        dismissErrorDialog();
    }

    private void sendFinishedCounts(Data data) {
        Bundle args = new Bundle();
        // Each count defaults to 0 when its key is absent, and the counts go to
        // SysaLiaSettingsDialog.show with request code 4.
        args.putInt("key_addressbook_count",
                data.getInt("key_non_backed_up_addressbook_count", 0));
        args.putInt("key_image_count",
                data.getInt("key_non_backed_up_image_count", 0));
        args.putInt("key_video_count",
                data.getInt("key_non_backed_up_video_count", 0));
        SysaLiaSettingsDialog.show(this, 4, args);
    }

    private void onBackupCancelled() {
        // Setting pauseFlag makes a recreated view show the paused footer. The ring is paused
        // before showPausedState updates the footer.
        pauseFlag = true;
        resetProgressView();
        showPausedState();
    }

    private void showPausedState() {
        if (!isAdded()) {
            return;
        }
        setProgressRunning(true);
        updateStatus(BackupStatus.STATUS_PAUSE);
    }

    private void dismissErrorDialog() {
        // When not resumed, a dialog that is found is only marked with pendingDismiss and is
        // dismissed by dismissPendingError on the next resume.
        FragmentManager fm = getParentFragmentManager();
        DialogFragment dialog = (DialogFragment)fm.findFragmentByTag("error_dialog");
        if (dialog != null) {
            if (isResumed()) {
                dialog.dismiss();
            } else {
                pendingDismiss = true;
            }
        }
    }

    private boolean isBackupActive() {
        // True when this fragment saw a failure or cancel, when the stored status value is 7, or
        // when the stored user-cancel flag is set. onCreateView and resumeBackupIfNeeded both rely
        // on it.
        return pauseFlag || userAccount.getStatus() == 7
                || userAccount.isUserCancel();
    }

    private void resetForPreparing() {
        if (!isAdded()) {
            return;
        }
        // Both flags are cleared here, so a new run can no longer show the finished or paused
        // state from the previous run.
        pauseFlag = false;
        finishFlag = false;
        showPreparingText();
        updateThumbnail(null, null);
        // Shows the message footer carrying the preparing text, with the progress footer hidden
        // until the first file is uploaded.
        setFooterVisibility(false, true);
        analyticsLogger.logView(WorkerEventFactory.stopLog());
    }

    private void stopProgressUpdate() {
        progressView.showLoading();
    }

    private void resetProgressView() {
        progressView.pause();
    }

    private void stopBackup(boolean userCancel) {
        // Always passes false as the last argument. The first argument tells the worker whether
        // the user asked for the stop.
        BackupTaskWorker.stopBackup(getContext(), userCancel, false);
    }

    private void resumeBackupIfNeeded() {
        if (!isAdded()) {
            return;
        }
        // The first-loading animation starts only when the run is not paused or user-cancelled, so
        // a paused screen keeps its paused ring.
        if (!isBackupActive()) {
            progressView.startFirstLoading();
        }
    }

    /**
     * Maps true to resume and false to pause on the progress ring.
     */
    private void setProgressRunning(boolean running) {
        if (running) {
            progressView.resume();
        } else {
            progressView.pause();
        }
    }
}
