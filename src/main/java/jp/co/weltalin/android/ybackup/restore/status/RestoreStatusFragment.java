/*
 * Progress values broadcast by RestoreService pass through progressReceiver into handleProgress,
 * which dispatches on the status code to the update, error, pause, finish or reset handlers.
 * Dialogs answer through onActivityResult by request code, and each code leads to one of three
 * outcomes: the restore starts again, RestoreService is asked to stop and the activity closes, or
 * the vCard import continues. A dialog raised while the fragment is not resumed is parked in a
 * DialogHolder and replayed from onResume. The Boolean from the presenter's use case arrives in
 * setProgressVisible, which stores it as shouldStartBackup and restarts the restore;
 * startBackupIfRequested reads that flag later.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import broadcast.BroadcastSender;
import app.util.BrowserLauncher;
import app.dialog.ConfirmDialogFragment;
import app.common.EventParams;
import app.common.NotificationHelper;
import app.restore3.RestoreStatusConfig;
import app.provider2.ConfirmDialog;
import app.provider2.MediaCounter;
import app.prefs.DecimalRounding;
import app.prefs.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker;
import jp.co.weltalin.android.ybackup.exceptions.TaskException;
import jp.co.weltalin.android.ybackup.restore.delete.DeleteTemporaryVcfWorker;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.Progress;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.view.BackupProgressView;

/**
 * Screen that follows a restore run. It draws progress from RestoreService broadcasts and shows
 * the stop, import and error dialogs. It also decides whether a backup starts once the restore
 * ends. The presenter must be set through setPresenter before onViewCreated, which calls
 * presenter.stop().
 */
public class RestoreStatusFragment extends Fragment implements View.OnClickListener,
        RestoreStatusView, RestoreStatusAlertView {

    private TextView totalStatusText;
    private BackupProgressView progressView;
    private TextView footerText;
    private Button footerButton;
    private View footerLayout;
    private View failedView;
    private AnalyticsLogger analyticsLogger;
    private ScreenViewTracker statusReporter;
    private ScreenLogger statusMonitor;
    private RestoreStatusConfig storageChecker;
    /**
     * Set to true by status codes 2 and 3 and cleared by resetRunningState; together with a
     * storageChecker status of 3 it makes isRestoreInProgress true.
     */
    private boolean isRestoreRunning = false;
    private boolean isRecoveryPending = false;
    /**
     * Set when a finished broadcast or the import arguments arrive; it turns the footer button
     * from a stop request into closing the activity, and onCreateView uses it to pick the finished
     * texts.
     */
    private boolean isRestoreFinished = false;
    /**
     * Holds the last Boolean passed to setProgressVisible; startBackupIfRequested launches a
     * backup only when it is true.
     */
    private boolean shouldStartBackup = false;
    /**
     * Set once the vCard is handed to a viewer, so the next onResume shows the finished vCard
     * texts and makes the footer button visible again.
     */
    private boolean isVcfSent = false;
    /**
     * True when image or video data is part of the restore; false selects the vCard-only texts
     * and, on success, the import confirmation instead of presenter.onComplete.
     */
    private boolean includesMedia;
    /**
     * Path of the vCard to open, taken either from the arguments or from the title of the finished
     * Progress.
     */
    private String vcfPath;
    /**
     * One holder per dialog kind, each with a fixed tag so the dialog can be found again in the
     * parent FragmentManager; a field stays null until its first dialog is shown.
     */
    private DialogHolder importDialog;
    private DialogHolder stopDialog;
    private DialogHolder errorDialog;
    /**
     * Counters copied from a finished Progress that did not fully succeed; they are read only when
     * the failure details dialog is built.
     */
    private MediaCounter noFileFailure;

    private MediaCounter fileLostFailure;

    private MediaCounter otherFailure;
    /**
     * Package-visible and assigned through setPresenter; onViewCreated, setProgressVisible and the
     * completion paths all dereference it.
     */
    RestoreStatusPresenter presenter;
    public static RestoreStatusFragment newInstance() {
        return new RestoreStatusFragment();
    }

    /**
     * Called by the presenter with the use case result, or with false on error. It records the
     * backup flag, restarts the restore with the fragment arguments, restarts the progress
     * animation and then has the presenter send the page logs.
     */
    @Override
    public void setProgressVisible(boolean visible) {
        shouldStartBackup = visible;
        restartRestore();
        resetProgress();
        presenter.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A getStatus value of 3 counts as a restore in progress; in onStart, any nonzero status
        // pauses the view instead of calling RestoreService.
        storageChecker = new RestoreStatusConfig(getActivity());
        analyticsLogger = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.RESTORE_STATUS);
        statusReporter = new ScreenViewTracker("download-status");
        statusMonitor = new ScreenLogger("download-status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_status, container, false);

        // Computed before the views are set up; onViewCreated may later force it to false for the
        // import or download-error arguments.
        includesMedia = hasMediaTypes();

        totalStatusText = (TextView) view.findViewById(R.id.text_total_status);
        progressView = (BackupProgressView) view.findViewById(R.id.view_restore_progress);
        Typeface boldFont = ResourcesCompat.getFont(getActivity(), R.font.genjyuugothic_p_bold);
        progressView.setTextTypeface(boldFont);
        footerLayout = view.findViewById(R.id.layout_restore_footer_message);
        footerText = (TextView) view.findViewById(R.id.text_restore_footer_message);
        footerButton = (Button) view.findViewById(R.id.button_restore_footer_message);
        footerButton.setOnClickListener(this);

        failedView = view.findViewById(R.id.layout_restore_top_failed_view);
        view.findViewById(R.id.layout_restore_top_failed_message).setOnClickListener(this);
        view.findViewById(R.id.img_restore_top_failed_close).setOnClickListener(this);

        // When a restore is in progress the view is paused and the stop confirmation is raised;
        // otherwise the finished or running texts are chosen from isRestoreFinished.
        if (isRestoreInProgress()) {
            pauseProgress();
            showStopConfirmDialog();
            progressView.showLoading();
        } else if (isRestoreFinished) {
            showFinishedState();
        } else {
            showRunningState();
        }

        return view;
    }

    /**
     * Receives the progress broadcasts registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Drops broadcasts that arrive while the fragment is detached, being removed or
            // without a view, because every handler touches the views.
            if (!isAdded() || isRemoving() || (getView() == null)) {
                return;
            }

            // An intent with an empty action is ignored even if it carries a Progress.
            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            // Reads the Progress stored under "extra_progress"; an intent without one is ignored.
            Progress progress = intent.getParcelableExtra("extra_progress");
            if (progress != null) {
                handleProgress(progress);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Import path: the vCard is already present, so the bar is set to 100% and the import
            // dialog is requested. The fragment is not yet resumed at this point, so DialogHolder
            // parks the dialog until onResume. Neither the receiver nor the presenter is started
            // on this path.
            if (args.getBoolean(RestoreActivity.EXTRA_FROM_RESTORE_FRAGMENT)) {
                includesMedia = false;
                vcfPath = args.getString(RestoreActivity.EXTRA_VCF_FILE_PATH);
                completeProgress();
                showImportConfirmDialog(buildImportDialog());
                return;
            }

            // getInt yields 0 when the key is absent, so 0 means there was no download error. Code
            // 2 raises the network dialog (request 6) and any other code raises the unknown error
            // dialog (request 7).
            int downloadErrorCode = args.getInt(RestoreActivity.EXTRA_VCF_DOWNLOAD_ERROR_CODE);
            if (downloadErrorCode != 0) {
                includesMedia = false;
                setProgressAnimating(true);
                if (downloadErrorCode == 2) {
                    showNetworkError();
                } else {
                    showUnknownError(downloadErrorCode);
                }

                // The receiver is still registered so later broadcasts reach the screen, but
                // presenter.stop is skipped on this path.
                IntentFilter filter = RestoreService.createUpdateProgressFilter();
                BroadcastSender.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
                return;
            }
        }

        IntentFilter filter = RestoreService.createUpdateProgressFilter();
        BroadcastSender.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
        // Starts the use case whose result comes back through setProgressVisible; the receiver is
        // registered first so no broadcast sent after the restart is missed.
        presenter.stop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastSender.getInstance(getActivity()).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Parked dialogs are shown first and pending dismissals are applied after, so a dialog
        // that was both parked and dismissed is never shown.
        showPendingImportDialog();
        showPendingStopDialog();
        showPendingErrorDialog();

        if (isVcfSent) {
            showVcfFinishedState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While a restore is in progress, a nonzero storageChecker status only pauses the view; a
        // status of 0 calls RestoreService.requestStop through startRestoreService.
        if (isRestoreInProgress()) {
            if (storageChecker.getStatus() != 0) {
                pauseProgress();
            } else {
                startRestoreService();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_restore_top_failed_message:
                showFailureDetails();
                break;
            case R.id.img_restore_top_failed_close:
                hideFailedView();
                break;
            case R.id.button_restore_footer_message:
                handleStopButton();
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 201 comes from the stop confirmation dialogs. An OK result stops the service,
        // closes the activity and may start a backup; a cancelled result restarts the restore and
        // its animation.
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                startRestoreService();
                finishActivity();
                startBackupIfRequested();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                restartRestore();
                resetProgress();
            }
        } else if (requestCode == 1) {
            startRestoreService();
            finishActivity();
            startBackupIfRequested();
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                analyticsLogger.logClick("rt_skip_dlg", "close");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                openSupportPage();
                analyticsLogger.logClick("rt_skip_dlg", "lnk");
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                restartRestore();
                resetProgress();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                startRestoreService();
                finishActivity();
                startBackupIfRequested();
            } else if (resultCode == 1) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                boolean isSuccessful = IntentUtils.startIntentFromFragment(
                        this,
                        intent);

                // A toast reports that the settings screen could not be opened, but the stop and
                // finish below still run.
                if (!isSuccessful) {
                    Toast.makeText(getActivity(), R.string.message_wifi_settings_failure,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                startRestoreService();
                finishActivity();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                openVcfFile();
                scheduleVcfCleanup();
                analyticsLogger.logClick("ab_cnf_dlg", "rstr");
                presenter.onComplete();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showReconfirmDialog();
                analyticsLogger.logView(RestoreStatusLogs.createRecnfDialogLogs());
                analyticsLogger.logClick("ab_cnf_dlg", "cancel");
            }
        } else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                openVcfFile();
                scheduleVcfCleanup();
                analyticsLogger.logClick("ab_recnf_dlg", "rstr");
                presenter.onComplete();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                scheduleVcfCleanup();
                finishActivity();
                analyticsLogger.logClick("ab_recnf_dlg", "stop");
            }
        }

        else if (requestCode == 6 ||
                requestCode == 7) {
            // Requests 6 and 7 come from the network and unknown error dialogs and share handling:
            // OK retries the restore, and a cancelled result stops, closes and may start a backup.
            if (resultCode == Activity.RESULT_OK) {
                restartRestore();
                resetProgress();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                startRestoreService();
                finishActivity();
                startBackupIfRequested();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, String description) {
        if (!isAdded()) {
            return;
        }

        FragmentManager manager = getParentFragmentManager();

        // Returns early when a dialog with the stop tag is already attached, so repeated stop
        // requests or code 71 errors don't stack dialogs; a dialog only parked in stopDialog is
        // not found by this lookup.
        Fragment existing = manager.findFragmentByTag("tag_restore_stop_dialog");
        if (existing != null) {
            return;
        }

        RestoreStopDialog dialog = RestoreStopDialog.newInstance(message, description);
        // Request code 201 routes the answer to the first branch of onActivityResult.
        dialog.setTargetFragment(this, 201);
        showStopDialog(dialog);
    }

    private void showStopConfirmDialog() {
        showConfirmDialog(getString(R.string.dialog_restore_stop_message),
                getString(R.string.dialog_restore_stop_hint));
    }

    private void resetRunningState() {
        if (!isAdded()) {
            return;
        }

        // Clearing the flag means isRestoreInProgress now depends only on the storageChecker
        // status.
        isRestoreRunning = false;
        showRunningState();
        setFooterVisible(true);
    }

    private void startRestoreService() {
        // Despite its name, this asks RestoreService to stop; every path that closes the activity
        // after a dialog answer goes through it.
        RestoreService.requestStop(getContext());
    }

    private void completeProgress() {
        isRestoreFinished = true;
        // 100 of 100 gives exactly 100% on the bar, because the vCard is already downloaded on the
        // import path.
        updateProgress(100L, 100L);
        showFinishedState();
    }

    private void handleProgress(Progress progress) {
        // getCurrent is a status code: 1 updates the bar, 2 is an error, 3 pauses, 4 finishes, 12
        // resets state and dismisses all dialogs; every other value is ignored.
        switch (progress.getCurrent()) {
            case 1:
                handleProgressUpdate(progress);
                break;
            case 2:
                handleTaskError(progress);
                break;
            case 3:
                handleProcessing();
                break;
            case 4:
                handleFinished(progress);
                break;
            case 12:
                resetAllDialogs();
                break;
            default:
                // Ignored.
                break;
        }
    }

    private ConfirmDialog buildImportDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setIconResource(R.drawable.ic_ybkup_img_restore);
        builder.setTitle(getString(R.string.dialog_restore_import_confirmation_title));
        builder.setMessage(getString(R.string.dialog_restore_import_confirmation_message));
        builder.setPositiveLabel(getString(R.string.dialog_restore_import_confirmation_positive_button));
        builder.setNegativeLabel(getString(R.string.dialog_restore_import_confirmation_negative_button));
        builder.setCancelable(false);
        // Request 4 sends the answer to the first import branch of onActivityResult; with
        // setCancelable(false) the dialog has to be answered through its labelled choices.
        builder.setTargetFragment(this, 4);
        return builder.build();
    }

    private void handleFinished(Progress progress) {
        if (!isAdded()) {
            return;
        }
        isRestoreFinished = true;

        // The bar is updated before the outcome is checked, so even a partly failed run shows its
        // final ratio.
        updateProgress(progress.getTarget(), progress.getCompleted());
        if (isAllSucceeded(progress)) {
            showFinishedState();
            if (!includesMedia) {
                if (isResumed()) {
                    // The Progress title is used as the vCard path. When the fragment is not
                    // resumed, a notification replaces the dialog, and the path is passed to it.
                    showImportConfirmation(progress.getTitle());
                    analyticsLogger.logView(RestoreStatusLogs.createConfirmDialogLogs());
                } else {
                    notifyRestoreComplete(progress.getTitle());
                }
            } else {
                presenter.onComplete();
            }
        } else {
            showRestoreFailed();
            noFileFailure = progress.getContactCounter();
            fileLostFailure = progress.getPhotoCounter();
            otherFailure = progress.getFileCounter();
            presenter.onComplete();
        }

        // Runs on both the success and the failure branch, so a requested backup starts however
        // the restore ended.
        startBackupIfRequested();
    }

    private void showReconfirmDialog() {
        if (!isAdded()) {
            return;
        }

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setIconResource(R.drawable.ic_ybkup_img_restore_stop);
        builder.setTitle(getString(R.string.dialog_restore_import_reconfirmation_title));
        builder.setMessage(getString(R.string.dialog_restore_import_reconfirmation_message));
        builder.setPositiveLabel(getString(R.string.dialog_restore_import_confirmation_positive_button));
        builder.setNegativeLabel(getString(R.string.dialog_restore_import_reconfirmation_negative_button));
        builder.setCancelable(false);
        // Request 5 sends the answer to the reconfirmation branch; this dialog is shown directly
        // rather than through a DialogHolder.
        builder.setTargetFragment(this, 5);

        ConfirmDialog dialog = builder.build();
        dialog.show(getParentFragmentManager(), "import_reconfirmation_dialog");
    }

    private void handleProgressUpdate(Progress progress) {
        if (this.getActivity() == null) {
            return;
        }

        // The only guard is a null activity check, so updates still draw while the fragment is
        // detaching but attached to an activity.
        updateProgress(progress.getTarget(), progress.getCompleted());
    }

    private void handleProcessing() {
        // Marks the restore as running so the stop button and onStart treat it as in progress,
        // then freezes the bar animation.
        isRestoreRunning = true;
        progressView.pause();
        pauseProgress();
    }

    private void handleTaskError(Progress progress) {
        if (!isAdded()) {
            return;
        }
        isRestoreRunning = true;
        TaskException exception;
        Throwable t = progress.getError();
        // Any other throwable, including null, is replaced by a new TaskException so a code and
        // message are always available to handleRestoreError.
        if (t instanceof TaskException) {
            exception = (TaskException) t;
        } else {
            exception = new TaskException();
        }
        handleRestoreError(exception.getCode(), exception.getMessage());
    }

    private void showImportConfirmDialog(DialogFragment dialog) {
        // Each call replaces the holder, so only the latest dialog of each kind can be parked or
        // dismissed later.
        importDialog = new DialogHolder("import_confirmation_dialog");
        importDialog.show(dialog);
    }

    private void showStopDialog(DialogFragment dialog) {
        stopDialog = new DialogHolder("tag_restore_stop_dialog");
        stopDialog.show(dialog);
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    private void showErrorDialog(DialogFragment dialog) {
        errorDialog = new DialogHolder("error_dialog");
        errorDialog.show(dialog);
    }

    private void dismissStopDialog() {
        if (stopDialog != null) {
            stopDialog.dismiss();
        }
    }

    private void dismissImportDialog() {
        if (importDialog != null) {
            importDialog.dismiss();
        }
    }

    /**
     * Code 12 returns the screen to its running texts with the footer shown, and clears every
     * dialog kind, deferring dismissal when the fragment is not resumed.
     */
    private void resetAllDialogs() {
        if (!isAdded()) {
            return;
        }
        resetRunningState();
        dismissStopDialog();
        dismissErrorDialog();
        dismissImportDialog();
    }

    /**
     * showPending skips a parked dialog whose dismissal is pending, and dismissPending then
     * removes any attached dialog carrying the same tag.
     */
    private void showPendingImportDialog() {
        if (importDialog != null) {
            importDialog.showPending();
            importDialog.dismissPending();
        }
    }

    private void showPendingStopDialog() {
        if (stopDialog != null) {
            stopDialog.showPending();
            stopDialog.dismissPending();
        }
    }

    private void showPendingErrorDialog() {
        if (errorDialog != null) {
            errorDialog.showPending();
            errorDialog.dismissPending();
        }
    }

    /**
     * Restore progress update
     *
     * @param target   Target data count
     * @param complete Completed data count
     */
    private void updateProgress(long target, long complete) {
        // Update Progress bar
        int progress = 0;

        // A target of 0 leaves the bar at 0%, which avoids dividing by zero. Example: 37 of 120
        // gives p = 30.83…, which is rounded to zero decimals and cast to int.
        if (target != 0) {
            double p = complete / (double) target * 100;
            progress = (int) DecimalRounding.floorTo(p, 0);
        }

        progressView.setProgress(progress);
        progressView.resume();
    }

    private void handleStopButton() {
        // After the restore finishes, the button reports RESULT_OK to the activity's caller and
        // closes the activity.
        if (isRestoreFinished) {
            getActivity().setResult(Activity.RESULT_OK);
            finishActivity();

            analyticsLogger.logClick("cls", "btn");
        } else {
            // A pause is requested from RestoreService only when no restore is marked as in
            // progress; either way the stop confirmation is raised and the bar shows loading.
            if (!isRestoreInProgress()) {
                stopRestoreService();
            }
            showStopConfirmDialog();
            progressView.showLoading();

            analyticsLogger.logClick("stop", "btn");
        }
    }

    private boolean isRestoreInProgress() {
        // True either from this fragment's own flag or when storageChecker reports status 3, so
        // the state survives a new fragment instance whose flag starts as false.
        return isRestoreRunning || storageChecker.getStatus() == 3;
    }

    private boolean isAllSucceeded(Progress progress) {
        // The run counts as fully successful only when the three counts sum to zero.
        return progress.getContactProgress()
                + progress.getPhotoProgress()
                + progress.getFileProgress()
                == 0;
    }

    private void showUnknownError(int error) {
        // Request 7 routes the retry or cancel answer to the shared 6/7 branch; the error code is
        // formatted into the message.
        showErrorDialog(new ConfirmDialogFragment.Builder()
                .title(getString(R.string.restore_unknown_error_title))
                .message(getString(R.string.restore_unknown_error_message, String.valueOf(error)))
                .setCancelable(false)
                .positiveButton(getString(R.string.restore_error_positive_button_label))
                .negativeButton(getString(R.string.restore_error_negative_button_label))
                .setTargetFragment(this, 7)
                .build());
    }

    private void showNetworkError() {
        // Request 6 routes the retry or cancel answer to the shared 6/7 branch.
        showErrorDialog(new ConfirmDialogFragment.Builder()
                .title(getString(R.string.restore_network_unavailable_error_title))
                .message(getString(R.string.restore_network_unavailable_error_message))
                .setCancelable(false)
                .positiveButton(getString(R.string.restore_error_positive_button_label))
                .negativeButton(getString(R.string.restore_error_negative_button_label))
                .setTargetFragment(this, 6)
                .build());
    }
    private void hideFailedView() {
        failedView.setVisibility(View.GONE);
    }

    private void resetProgress() {
        if (!isAdded()) {
            return;
        }
        // Restarts the bar's initial loading animation; it is skipped when the fragment is
        // detached.
        progressView.startFirstLoading();
    }

    private void showRestoreFailed() {
        failedView.setVisibility(View.VISIBLE);
        totalStatusText.setText(R.string.fragment_restore_status_finished);
        footerText.setText(R.string.fragment_restore_footer_text_failed);
        footerButton.setText(R.string.fragment_restore_footer_button_finished);
        setFooterVisible(true);
    }

    private void handleRestoreError(int errorCode, String dialogText) {
        // Switches the bar to its error look before any dialog, notification or activity is chosen
        // for the code.
        setProgressAnimating(true);
        // For codes 2 and unknown codes, a dialog is shown only while resumed and a notification
        // is posted otherwise; the other codes always go through showErrorDialog, which parks the
        // dialog until onResume when needed.
        if (errorCode == 2) {
            if (isResumed()) {
                showNetworkError();
            } else {
                notifyRestoreError(errorCode);
            }
        } else if (errorCode == 6) {

            // No target fragment is set, so this dialog's answer never reaches onActivityResult.
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.fragment_restore_error_title));
            builder.message(getString(R.string.message_pending_network_timeout_error));
            builder.positiveButton(getString(R.string.ok));
            builder.setCancelable(false);
            showErrorDialog(builder.build());
        } else if (errorCode == 201 ||
                errorCode == 204
        ) {
            // Codes 201 and 204 open AccountActionActivity with ACTION_REFRESH instead of showing
            // a dialog.
            Intent intent = new Intent(getActivity(), AccountActionActivity.class);
            intent.setAction(AccountActionActivity.ACTION_REFRESH);
            startActivity(intent);
        } else if (errorCode == 302) {
            // Codes 302 and 501 share request 1, whose any result stops the service and closes the
            // activity.
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.fragment_restore_error_title));
            builder.message(getString(R.string.message_pending_device_space_full));
            builder.positiveButton(getString(R.string.fragment_restore_error_button));
            builder.setTargetFragment(this, 1);
            builder.setCancelable(false);
            showErrorDialog(builder.build());
        } else if (errorCode == 501) {
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.fragment_restore_error_title));
            builder.message(getString(R.string.message_pending_server_error));
            builder.positiveButton(getString(R.string.fragment_restore_error_button));
            builder.setTargetFragment(this, 1);
            builder.setCancelable(false);
            showErrorDialog(builder.build());
        } else if (errorCode == 401) {
            // Unlike 302 and 501, this dialog offers only a negative button, but it still reports
            // under request 1.
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.fragment_restore_error_title));
            builder.message(getString(R.string.message_pending_rs_permission_denied));
            builder.negativeButton(getString(R.string.fragment_restore_error_button));
            builder.setTargetFragment(this, 1);
            builder.setCancelable(false);
            showErrorDialog(builder.build());
        } else if (errorCode == 700) {

            // Code 700 offers continue, Wi-Fi settings and cancel, handled under request 3
            // including result code 1.
            ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
            builder.title(getString(R.string.title_network_caution_restore));
            builder.message(getString(R.string.dialog_notice_message));
            builder.positiveButton(getString(R.string.go_on));
            builder.neutralButton(getString(R.string.wifi_settings));
            builder.negativeButton(getString(R.string.cancel));
            builder.setTargetFragment(this, 3);
            builder.setCancelable(false);
            showErrorDialog(builder.build());
        } else if (errorCode == 71) {
            // Code 71 reuses the stop confirmation under request 201, with the pending texts, and
            // the same duplicate check.
            showConfirmDialog(getString(R.string.dialog_restore_stop_pending_message),
                    getString(R.string.dialog_restore_stop_pending_hint));
        } else {
            if (isResumed()) {
                showUnknownError(errorCode);
            } else {
                notifyRestoreError(errorCode);
            }
        }
    }

    private void showFinishedState() {
        // Without media the footer button is hidden; showVcfFinishedState makes it visible again
        // after the vCard is opened.
        if (!includesMedia) {
            totalStatusText.setText(R.string.fragment_restore_status_finished_vcf);
            footerText.setText(R.string.fragment_restore_footer_text_finished_vcf);
            footerButton.setVisibility(View.GONE);
        } else {
            totalStatusText.setText(R.string.fragment_restore_status_finished);
            footerText.setText(R.string.fragment_restore_footer_text_finished);
            setFooterVisible(true);
        }
        // The button label is set on both branches so it reads as "finished" whenever it becomes
        // visible.
        footerButton.setText(R.string.fragment_restore_footer_button_finished);
    }

    private void showVcfFinishedState() {
        totalStatusText.setText(R.string.fragment_restore_status_finished);
        footerText.setText(R.string.fragment_restore_status_finished_vcf_message);
        footerButton.setVisibility(View.VISIBLE);
    }

    private void showRunningState() {
        if (!includesMedia) {
            totalStatusText.setText(R.string.fragment_restore_status_running_vcf);
            footerText.setText(R.string.fragment_restore_footer_text_running_vcf);
        } else {
            totalStatusText.setText(R.string.fragment_restore_status_running);
        }
    }

    private void showImportConfirmation(String vcfPath) {
        this.vcfPath = vcfPath;
        ConfirmDialog dialog = buildImportDialog();
        dialog.show(getParentFragmentManager(), "import_confirmation_dialog");
    }

    private void openVcfFile() {
        isVcfSent = true;
        // Set before the file is opened, so onResume switches the texts even if no app can display
        // the vCard.
        File file = new File(vcfPath);

        // Logs whether the file exists at the moment it is handed to a viewer.
        analyticsLogger.logEventWithMap("tmp_check",
                RestoreStatusLogs.buildStatParams("provide_vcf_file_exsits", file.exists()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The file is shared through the FileProvider authority with read permission granted
            // to the receiving app; NEW_TASK and EXCLUDE_FROM_RECENTS keep the viewer out of this
            // task and out of the recent apps list.
            Uri uri = FileProvider.getUriForFile(getContext(), "jp.co.weltalin.android.ybackup.fileprovider", file);
            intent.setDataAndType(uri, "text/x-vcard");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open the vCard file
        }
    }

    private void setFooterVisible(boolean visible) {
        // The whole footer layout is toggled, unlike showFinishedState, which hides only the
        // button.
        int visibility = visible ? View.VISIBLE : View.GONE;
        footerLayout.setVisibility(visibility);
    }

    private void setProgressAnimating(boolean isAnimating) {
        // true switches the bar to its error look and false pauses it; there is no call that
        // resumes animation here.
        if (isAnimating) {
            progressView.showError();
        } else {
            progressView.pause();
        }
    }

    private void pauseProgress() {
        // Guarded because status broadcasts and dialog results can arrive after the fragment has
        // detached.
        if (!isAdded()) {
            return;
        }
        setProgressAnimating(false);
    }

    private void stopRestoreService() {
        // Calls RestoreService.requestPause and then freezes the bar.
        RestoreService.requestPause(getContext());
        pauseProgress();
    }

    private void showFailureDetails() {
        showFailureDialog();
        analyticsLogger.logView(RestoreStatusLogs.createSkipDialogLogs());
    }

    private void showFailureDialog() {
        if (!isAdded()) {
            return;
        }

        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(getString(R.string.dialog_restore_failed_title));
        builder.message(buildFailureMessage());
        builder.positiveButton(getString(R.string.close));
        builder.negativeButton(getString(R.string.confirm_help));
        builder.setTargetFragment(this, 2);
        builder.setCancelable(false);
        // Request 2 routes the close or help answer to the support page branch.
        builder.build().show(getParentFragmentManager(), "fail_dialog");
    }

    /**
     * Joins the header with one line per failure category; an empty category contributes an empty
     * string.
     */
    private String buildFailureMessage() {
        String noFileFailure = buildFailureSummary(this.noFileFailure);
        String fileLostFailure = buildFailureSummary(this.fileLostFailure);
        String otherFailure = buildFailureSummary(this.otherFailure);
        return TextUtils.concat(
                getString(R.string.dialog_restore_failed_message),
                formatFailureLine(R.string.dialog_restore_failed_no_file_format, noFileFailure),
                formatFailureLine(R.string.dialog_restore_failed_file_lost_format, fileLostFailure),
                formatFailureLine(R.string.dialog_restore_failed_other_format, otherFailure)
        ).toString();
    }

    private String formatFailureLine(int messageFormatId, String summary) {
        // A null summary means nothing failed in that category, so its line is left out.
        if (summary == null) {
            return ("");
        }
        return getString(messageFormatId, summary);
    }

    private String buildFailureSummary(MediaCounter mediaCounter) {
        // A null counter means no failure was recorded, because the fields are filled only on a
        // partial failure.
        if (mediaCounter == null || mediaCounter.getTotal() == 0) {
            return null;
        }

        int vcfCount = mediaCounter.getVcfCount();
        int imageCount = mediaCounter.getImageCount();
        int videoCount = mediaCounter.getVideoCount();

        List<String> failures = new ArrayList<>();
        // The vCard entry carries no number; images and videos are shown with their counts.
        if (vcfCount > 0) {
            failures.add(getString(R.string.message_result_vcf_count));
        }

        if (imageCount > 0) {
            failures.add(getString(R.string.message_result_image_count_format, imageCount));
        }

        if (videoCount > 0) {
            failures.add(getString(R.string.message_result_video_count_format, videoCount));
        }
        if (failures.isEmpty()) {
            return null;
        }
        // Example: vCard count 2, image count 3, video count 0 gives the vCard text and the
        // three-image text joined by the delimiter; all zero counts return null instead.
        return TextUtils.join(getString(R.string.dialog_restore_failed_delimiter), failures.toArray());
    }

    private void startBackupIfRequested() {
        // The flag comes from the presenter, through setProgressVisible.
        if (shouldStartBackup) {
            BackupTaskWorker.startBackupByAppLaunch(getContext());
        }
    }

    private void notifyRestoreComplete(String vcfPath) {
        // Used when the finished event arrives while the fragment is not resumed, so the import
        // can't be confirmed by dialog.
        NotificationHelper.showVcfDownloadComplete(getContext(), vcfPath);
        analyticsLogger.logEventWithData("ntf_other", EventParams.build("view", "rst_adb_comp"));
    }

    private void notifyRestoreError(int errorCode) {
        NotificationHelper.showVcfRestoreError(getContext(), errorCode);
        analyticsLogger.logEventWithData("ntf_other", EventParams.build("view", "rst_adb_err"));
    }

    private void scheduleVcfCleanup() {
        Context context = getContext();
        // Checked because this also runs just before finishActivity, when the fragment may already
        // be detached.
        if (context != null) {
            DeleteTemporaryVcfWorker.runDelayed(context);
        }
    }

    private void finishActivity() {
        Activity activity = getActivity();
        // Prevents a second finish call when several result paths close the activity.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    private void openSupportPage() {
        String url = "https://support.example/article/restore-help";
        Uri uri = Uri.parse(url);
        BrowserLauncher.open(getActivity(), uri);
    }

    @Override
    public void sendPageLog() {
        // Sends the three page-view logs together with the screen trackers; it is called through
        // presenter.start after each restart.
        analyticsLogger.generateEICookie();
        analyticsLogger.logViewWithStatus();
        analyticsLogger.logView(RestoreStatusLogs.createStopLogs());

        statusReporter.sendScreenView();
        statusMonitor.trackScreen();
    }

    private boolean hasMediaTypes() {
        String[] dataTypes;
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments, the targets stored in storageChecker decide whether images or
            // videos are included.
            return storageChecker.isTarget("image")
                    || storageChecker.isTarget("video");
        }
        dataTypes = args.getStringArray("data_types");
        // A missing or empty data_types array is treated as including media.
        if (dataTypes == null || dataTypes.length == 0) {
            return true;
        }

        boolean includesMedia = false;
        // Example: {"contact", "video"} returns true at "video", while {"contact"} ends the loop
        // and returns false.
        for (String type : dataTypes) {
            if ("image".equals(type)
                    || "video".equals(type)) {
                return true;
            }
        }
        return includesMedia;
    }

    private void restartRestore() {
        Bundle args = getArguments();
        // Passes an empty Bundle when the fragment has no arguments, then clears the running flag
        // and shows the running texts with the footer.
        Bundle restoreArgs = args != null ? args : new Bundle();
        RestoreService.startRestore(getContext(), restoreArgs);
        resetRunningState();
    }

    @Override
    public void setPresenter(RestoreStatusPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Defers dialog show and dismiss calls while the fragment is not resumed, holding at most one
     * parked dialog and one pending-dismiss flag for its tag.
     */
    public class DialogHolder {

        private String tag;

        private DialogFragment dialog;

        private boolean isDismissPending;

        public DialogHolder(String tag) {
            setTag(tag);
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * When resumed the dialog is shown at once; otherwise it replaces any dialog parked
         * earlier in this holder.
         */
        public void show(DialogFragment dialog) {
            if (RestoreStatusFragment.this.isResumed()) {
                dialog.show(RestoreStatusFragment.this.getParentFragmentManager(), tag);
            } else {
                this.dialog = dialog;
            }
        }

        /**
         * If the fragment is detached the parked dialog is discarded; otherwise it is shown once,
         * unless a dismissal is pending, and then cleared.
         */
        public void showPending() {
            if (!RestoreStatusFragment.this.isAdded()) {
                dialog = null;
                return;
            }
            if (dialog != null) {
                if (!isDismissPending) {
                    dialog.show(RestoreStatusFragment.this.getParentFragmentManager(), tag);
                }
                dialog = null;
            }
        }

        /**
         * Dismisses whatever fragment carries the tag when resumed; otherwise it only sets the
         * flag consumed by dismissPending.
         */
        public void dismiss() {
            if ((RestoreStatusFragment.this.isResumed())) {
                DialogFragment dialog = (DialogFragment) RestoreStatusFragment.this
                        .getParentFragmentManager().findFragmentByTag(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else {
                isDismissPending = true;
            }
        }

        /**
         * Clears the flag even when the fragment is detached, so a stale dismissal cannot hit a
         * later dialog with the same tag.
         */
        public void dismissPending() {
            if (!RestoreStatusFragment.this.isAdded()) {
                isDismissPending = false;
                return;
            }
            if (isDismissPending) {
                DialogFragment dialog = (DialogFragment) RestoreStatusFragment.this
                        .getParentFragmentManager()
                        .findFragmentByTag(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
                isDismissPending = false;
            }
        }
    }

    /**
     * Runs the same logic as the footer button, so a stop from outside the footer also asks for
     * confirmation or closes a finished screen.
     */
    public void onStopRequested() {
        handleStopButton();
    }

    @Override
    public void showAlert() {
        // Reached through presenter.onComplete after a restore ends or a vCard import is accepted.
        analyticsLogger.logView(RestoreStatusLogs.createClsLogList());
    }
}
