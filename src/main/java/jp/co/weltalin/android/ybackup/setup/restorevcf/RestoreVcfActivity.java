/*
 * Runs a contacts restore from a backed-up VCF: fetch a key, check permission and backup data, ask
 * for confirmation, download the VCF into the cache directory, then open it in a vCard viewer.
 * RestoreVcfPresenterImpl does the asynchronous work and calls back through RestoreVcfView. User
 * answers come back through onDialogResult, keyed by the dialog IDs below, and through the two
 * launchers. When the activity is not resumed, results are posted as notifications instead of
 * dialogs. An intent carrying a VCF path or an error ID enters the flow at the import prompt or
 * the error dialog, and state waiting for a visible screen (shouldConfirm, pendingImport, errorId)
 * is acted on in onResume.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import app.backup2.GlobalConfig;
import app.common.NotificationHelper;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import app.dialog.ConfirmDialogFragment;
import app.factory.ClientFactory;
import app.provider2.ConfirmDialog;
import app.restore.RestoreVcfDialogFragment;
import app.util.PendingIntentsKt;

import java.io.File;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.delete.DeleteTemporaryVcfWorker;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;

import restore.RestoreDialogTexts;

import device.DeviceInfo;

public class RestoreVcfActivity extends BaseActivity implements RestoreVcfView, ConfirmDialogFragment.ResultListener, ConfirmDialog.DialogResultListener {

    public static final String EXTRA_DONE_INTENT = RestoreVcfActivity.class.getPackage().getName() + ".extra.DONE_INTENT";
    public static final String EXTRA_VCF_FILEPATH = RestoreVcfActivity.class.getPackage().getName() + ".extra_VCF_FILEPATH";
    public static final String EXTRA_VCF_DOWNLOAD_ERROR_ID = RestoreVcfActivity.class.getPackage().getName() + ".extra_VCF_DOWNLOAD_ERROR_ID";
    public static final String EXTRA_VCF_DOWNLOAD_ERROR_MESSAGE = RestoreVcfActivity.class.getPackage().getName() + ".extra_VCF_DOWNLOAD_ERROR_MESSAGE";
    // The names NotificationHelper, RoutingActivity and BackupStatusFragment use for the same extras.
    public static final String EXTRA_PENDING_INTENT = EXTRA_DONE_INTENT;
    public static final String EXTRA_CONTENT_INTENT = EXTRA_DONE_INTENT;
    public static final String EXTRA_VCF_FILE_PATH = EXTRA_VCF_FILEPATH;
    public static final String EXTRA_VCF_FILE = EXTRA_VCF_FILEPATH;
    public static final String EXTRA_RESULT_CODE = EXTRA_VCF_DOWNLOAD_ERROR_ID;
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_VCF_DOWNLOAD_ERROR_MESSAGE;
    public static final String EXTRA_RESULT_MESSAGE = EXTRA_VCF_DOWNLOAD_ERROR_MESSAGE;


    /**
     * Bundle key for shouldConfirm, the only field kept across recreation.
     */
    private static final String KEY_SHOULD_SHOW_CONFIRM = "restore_key_should_confirm";

    // dialog result ID
    private static final int RESTORE_CONFIRM_DIALOG = 11;
    /**
     * NETWORK_ERROR_DIALOG and UNKNOWN_ERROR_DIALOG share one handler in onDialogResult, so both
     * offer either a retry from the start or closing the screen.
     */
    private static final int NETWORK_ERROR_DIALOG = 12;
    private static final int UNKNOWN_ERROR_DIALOG = 13;
    private static final int IMPORT_CONFIRM_DIALOG = 24;
    private static final int IMPORT_RECONFIRM_DIALOG = 25;

    /**
     * Created in initContent; setPresenter can replace it.
     */
    private RestoreVcfPresenter presenter;
    /**
     * Supplies the contacts permission state and the permission list passed to
     * RequestPermissionActivity.
     */
    private DeviceInfo accountInfo;
    /**
     * True when the restore confirmation dialog should appear on the next onResume. It is set
     * after a refused permission request or read back from saved state, and cleared once the
     * dialog is shown.
     */
    private boolean shouldConfirm;
    /**
     * Set by initContent when the intent carries a VCF path; onResume clears it and shows the
     * import prompt for vcfFilePath.
     */
    private boolean pendingImport;
    /**
     * Path of the downloaded VCF. showImportConfirmDialog also stores it, so the handlers of both
     * import dialogs open the same file.
     */
    private String vcfFilePath;
    private String errorMessage;
    /**
     * Deferred error from the intent: 0 means none, 1 network, 2 unknown, 3 general, matching the
     * IDs sendErrorPending sends. onResume shows it once and then resets it to 0.
     */
    private int errorId;

    /**
     * Registered at field initialisation because registerForActivityResult must be called before
     * the activity reaches STARTED. Results go to onPermissionResult and onViewResult.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> onPermissionResult(activityResult));
    private final ActivityResultLauncher<Intent> viewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> onViewResult(activityResult));

    /**
     * OK retries from the key fetch via presenter.start(). Cancel closes the screen without
     * sending the done intent or setting a result. Any other result code is ignored.
     */
    private void onNetworkErrorResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                presenter.start();
                return;
            case Activity.RESULT_CANCELED:
                finish();
                return;
        }
    }

    private void onRestoreConfirmResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Cancels any scheduled DeleteTemporaryVcfWorker run before a new download is
                // written under the cache directory.
                DeleteTemporaryVcfWorker.cancel(getApplicationContext());
                File cacheDir = getCacheDir();
                // The download target is "<cache dir>/share_data", built from the File's path
                // string.
                String path = cacheDir + "/share_data";
                presenter.downloadVcf(path);
                return;
            case Activity.RESULT_CANCELED:
                // stop process
                presenter.cancelRestore();
                return;
        }
    }

    /**
     * OK opens the file and schedules cleanup of the temporary file. Cancel asks a second time
     * instead of ending the restore.
     */
    private void onImportConfirmResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                openVcfInViewer(vcfFilePath);
                scheduleTempCleanup();
                return;
            case Activity.RESULT_CANCELED:
                showImportReconfirmDialog();
                return;
        }
    }

    /**
     * A second chance after import was declined: OK behaves like the first dialog's OK, and cancel
     * ends the restore through the presenter. Both branches schedule cleanup of the downloaded
     * file.
     */
    private void onImportReconfirmResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                openVcfInViewer(vcfFilePath);
                scheduleTempCleanup();
                return;
            case Activity.RESULT_CANCELED:
                presenter.cancelRestore();
                scheduleTempCleanup();
                return;
        }
    }

    private void hideLoadingViews() {
        findViewById(R.id.txt_loading_title).setVisibility(View.INVISIBLE);
        findViewById(R.id.txt_loading_message).setVisibility(View.INVISIBLE);
    }

    /**
     * On RESULT_OK the presenter checks again, reading the permission state afresh rather than
     * relying on the result code. Any other result sets shouldConfirm, so the next onResume shows
     * the restore confirmation dialog.
     */
    private void onPermissionResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            presenter.prepareRestore(accountInfo.hasContactsPermission());
        } else {
            shouldConfirm = true;
        }
    }

    /**
     * The viewer's result code is ignored. Any return from the viewer finishes the restore after
     * the delay, via RestoreVcfDoneRunnable.
     */
    private void onViewResult(ActivityResult activityResult) {
        new Handler(getMainLooper())
                .postDelayed(new RestoreVcfDoneRunnable(this), 600L /* delay [ms] */);
    }

    /**
     * Non-cancelable, so the user must pick a button; the answer arrives at onDialogResult as
     * IMPORT_CONFIRM_DIALOG. It also stores the path for the handlers.
     */
    private void showImportConfirmDialog(String vcfFilePath) {
        this.vcfFilePath = vcfFilePath;
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setIconResource(R.drawable.ic_ybkup_img_restore);
        builder.setTitle(getString(R.string.dialog_restore_import_confirmation_title));
        builder.setMessage(getString(R.string.dialog_restore_import_confirmation_message));
        builder.setPositiveLabel(getString(R.string.dialog_restore_import_confirmation_positive_button));
        builder.setNegativeLabel(getString(R.string.dialog_restore_import_confirmation_negative_button));
        builder.setCancelable(false);
        builder.setTargetFragment(null, IMPORT_CONFIRM_DIALOG);
        ConfirmDialog dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "import_confirmation_dialog");
    }

    /**
     * Shown only after the first import dialog is declined. It reuses that dialog's button labels,
     * with its own icon, title and message.
     */
    private void showImportReconfirmDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setIconResource(R.drawable.ic_ybkup_img_restore_stop);
        builder.setTitle(getString(R.string.dialog_restore_import_reconfirmation_title));
        builder.setMessage(getString(R.string.restore_vcf_import_reconfirm_dialog_message));
        builder.setPositiveLabel(getString(R.string.dialog_restore_import_confirmation_positive_button));
        builder.setNegativeLabel(getString(R.string.dialog_restore_import_confirmation_negative_button));
        builder.setCancelable(false);
        builder.setTargetFragment(null, IMPORT_RECONFIRM_DIALOG);
        ConfirmDialog dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "import_reconfirmation_dialog");
    }

    /**
     * Used instead of the import dialog when the download finishes while the activity is not
     * resumed. The notification carries the file path and the done PendingIntent from the
     * launching intent.
     */
    private void sendSuccessPending(String filePath) {
        NotificationHelper.showVcfDownloadCompleteWithIntent(this,
                filePath, (PendingIntent) getIntent().getParcelableExtra(EXTRA_DONE_INTENT));
    }

    /**
     * Background counterpart of the error dialogs; errorId records which dialog the error maps to
     * (1 network, 2 unknown, 3 general).
     */
    private void sendErrorPending(int errorId, String message) {
        NotificationHelper.showVcfRestoreProgress(this, errorId, message,
                (PendingIntent) getIntent().getParcelableExtra(EXTRA_DONE_INTENT));
    }

    private void showLoadingViews() {
        findViewById(R.id.txt_loading_title).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_loading_message).setVisibility(View.VISIBLE);
    }

    /**
     * Replays a deferred error from the intent. For IDs 2 and 3, an empty or null message is
     * replaced by restore_error_default_message. For example, errorId 2 with no message shows the
     * unknown error dialog with that default text. Other IDs show nothing.
     */
    private void showPendingError() {
        switch (errorId) {
            case 1:
                showNetworkError();
                break;
            case 2:
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.restore_error_default_message);
                }
                showUnknownError(errorMessage);
                break;
            case 3:
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.restore_error_default_message);
                }
                showError(errorMessage);
                break;
        }
    }

    /**
     * Clears the confirm-restore flag in GlobalConfig before the viewer starts. The FileProvider
     * authority must match the provider declared in the manifest, and the read grant lets the
     * viewer open the content URI.
     */
    private void openVcfInViewer(String filePath) {
        GlobalConfig config = GlobalConfig.peekInstance();
        config.setConfirmRestoreVcf(false);
        try {
            Uri vcfUri = FileProvider.getUriForFile(RestoreVcfActivity.this,
                    "jp.co.weltalin.android.ybackup.fileprovider",
                    new File(filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(vcfUri, "text/x-vcard");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no app handles text/x-vcard, no view result arrives, so the restore is finished
            // in the catch block instead.
            viewLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            finishRestore();
        }
    }

    /**
     * Makes the indicator visible and starts it only if its drawable is an AnimationDrawable;
     * other drawables are just shown. The indicator's visibility also gates onBackPressed.
     */
    private void startIndicator(ImageView indicator) {
        indicator.setVisibility(View.VISIBLE);
        Drawable drawable = indicator.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Hiding the indicator is what lets back presses through again.
     */
    private void stopIndicator(ImageView indicator) {
        indicator.setVisibility(View.INVISIBLE);
        Drawable drawable = indicator.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * Deletion is left to DeleteTemporaryVcfWorker via runDelayed; onRestoreConfirmResult cancels
     * it before the next download.
     */
    private void scheduleTempCleanup() {
        DeleteTemporaryVcfWorker.runDelayed(this);
    }

    public RestoreVcfActivity() {
    }

    /**
     * Shows the dialog when resumed. Otherwise it posts a notification with error ID 1, which
     * showPendingError maps back to this dialog.
     */
    @Override
    public void showNetworkError() {
        if (isResumed2()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment.Builder()
                    .title(getString(R.string.restore_network_unavailable_error_title))
                    .message(getString(R.string.restore_network_unavailable_error_message))
                    .setCancelable(false)
                    .positiveButton(getString(R.string.restore_error_positive_button_label))
                    .negativeButton(getString(R.string.restore_error_negative_button_label))
                    .build();
            dialog.setTargetFragment(null, NETWORK_ERROR_DIALOG);
            dialog.show(getSupportFragmentManager(), "network_error_dialog");
        } else {
            sendErrorPending(1, null);
        }
    }

    /**
     * Does nothing when not resumed, leaving shouldConfirm as it was. Once shown, it clears
     * shouldConfirm so onResume won't show it again.
     */
    @Override
    public void showRestoreConfirm() {

        if (!isResumed2()) {
            return;
        }
        RestoreVcfDialogFragment dialog = RestoreVcfDialogFragment.newInstance();
        dialog.setTargetFragment(null, RESTORE_CONFIRM_DIALOG);
        dialog.show(getSupportFragmentManager(), "restore_confirm");
        shouldConfirm = false;
    }

    /**
     * message.first is the title and message.second the detail text.
     */
    @Override
    public void showLoading(Pair<String, String> message) {
        String title = message.first;
        String info = message.second;

        ((TextView) findViewById(R.id.txt_loading_title)).setText(title);
        ((TextView) findViewById(R.id.txt_loading_message)).setText(info);
        ImageView imageView = findViewById(R.id.img_indicator);
        startIndicator(imageView);
        showLoadingViews();
    }

    /**
     * When resumed, asks whether to import now; otherwise posts a completion notification with the
     * path.
     */
    @Override
    public void onVcfDownloaded(String filePath) {
        if (isResumed2()) {
            showImportConfirmDialog(filePath);
        } else {
            sendSuccessPending(filePath);
        }
    }

    /**
     * Empties both texts and stops the indicator, which re-enables the back button.
     */
    @Override
    public void hideLoading() {
        ((TextView) findViewById(R.id.txt_loading_title)).setText("");
        ((TextView) findViewById(R.id.txt_loading_message)).setText("");
        ImageView imageView = findViewById(R.id.img_indicator);
        stopIndicator(imageView);
        hideLoadingViews();
    }


    /**
     * With a done PendingIntent in the launching intent, sends it and finishes with no transition
     * animation; without one, returns RESULT_OK to the caller. It is reached from the presenter,
     * from RestoreVcfDoneRunnable, and when no viewer app exists.
     */
    @Override
    public void finishRestore() {
        PendingIntent pendingIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);
        if (pendingIntent != null) {
            PendingIntentsKt.send(pendingIntent);
            finish();
            overridePendingTransition(0 /* enter */, 0 /* exit */);
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Single entry point for answers from every ConfirmDialog and ConfirmDialogFragment;
     * dialogType is the ID each dialog was given via setTargetFragment. Unknown types are ignored.
     */
    @Override
    public void onDialogResult(int dialogType, int resultCode) {
        switch (dialogType) {
            case RESTORE_CONFIRM_DIALOG:
                onRestoreConfirmResult(resultCode);
                break;
            case NETWORK_ERROR_DIALOG:
            case UNKNOWN_ERROR_DIALOG:
                onNetworkErrorResult(resultCode);
                break;
            case IMPORT_CONFIRM_DIALOG:
                onImportConfirmResult(resultCode);
                break;
            case IMPORT_RECONFIRM_DIALOG:
                onImportReconfirmResult(resultCode);
                break;
        }
    }

    /**
     * Shows the same dialog as showError. The two differ only in the pending error ID used when
     * not resumed (2 here, 3 there); errorCode is formatted into the message.
     */
    @Override
    public void showUnknownError(String errorCode) {
        if (isResumed2()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment.Builder()
                    .title(getString(R.string.restore_unknown_error_title))
                    .message(getString(R.string.restore_unknown_error_message, errorCode))
                    .setCancelable(false)
                    .positiveButton(getString(R.string.restore_error_positive_button_label))
                    .negativeButton(getString(R.string.restore_error_negative_button_label))
                    .build();
            dialog.setTargetFragment(null, UNKNOWN_ERROR_DIALOG);
            dialog.show(getSupportFragmentManager(), "unknown_error_dialog");
        } else {
            sendErrorPending(2, errorCode);
        }
    }

    /**
     * The result goes to onPermissionResult.
     */
    @Override
    public void requestPermission() {
        Intent intent = RequestPermissionActivity.createIntent(this,
                false,
                accountInfo.getContactsPermissions());
        permissionLauncher.launch(intent);
    }

    @Override
    public void setPresenter(RestoreVcfPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Called after the key fetch succeeds. It re-reads the contacts permission, so the presenter
     * either checks the data or asks for permission.
     */
    @Override
    public void onTokenReady() {
        presenter.prepareRestore(accountInfo.hasContactsPermission());
    }

    /**
     * Back presses are swallowed while the loading indicator is visible, that is, between
     * showLoading and hideLoading.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.img_indicator).getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Runs in this order: a pending restore confirmation, then a pending import, then a deferred
     * error. The error state is reset after display so it appears only once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shouldConfirm) {
            showRestoreConfirm();
        }
        if (pendingImport) {
            pendingImport = false;
            showImportConfirmDialog(vcfFilePath);
        }

        if (errorId != 0) {
            showPendingError();
            errorId = 0;
            errorMessage = null;
        }
    }

    /**
     * Only shouldConfirm is saved; initContent reads it back only when the intent has neither a
     * VCF path nor an error ID.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_SHOULD_SHOW_CONFIRM, shouldConfirm);
        super.onSaveInstanceState(outState);
    }

    /**
     * Intent extras are checked in order. A VCF path goes straight to the import prompt, an error
     * ID queues that error, and only a fresh start with neither calls presenter.start(). After
     * recreation, the saved shouldConfirm is restored and no new key fetch starts. The dialogs
     * themselves wait for onResume.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_vcf);

        presenter = new RestoreVcfPresenterImpl(this,
                ComponentFactory.createThumbnailFetchTask(getApplicationContext()),
                ComponentFactory.getPreviewLoader(getApplicationContext()),
                ComponentFactory.createBoxFileWatcher(getApplicationContext()),
                GlobalConfig.peekInstance(),
                new RestoreDialogTexts(getApplicationContext()));
        // accountInfo must be set before any callback reaches onTokenReady or requestPermission.
        accountInfo = ClientFactory.createFidoClient(getApplicationContext());

        String vcfPath = getIntent().getStringExtra(EXTRA_VCF_FILEPATH);
        if (vcfPath != null) {
            shouldConfirm = false;
            pendingImport = true;
            vcfFilePath = vcfPath;
            return;
        }

        int errorId = getIntent().getIntExtra(EXTRA_VCF_DOWNLOAD_ERROR_ID, 0);
        if (errorId != 0) {
            shouldConfirm = false;
            this.errorId = errorId;
            errorMessage = getIntent().getStringExtra(EXTRA_VCF_DOWNLOAD_ERROR_MESSAGE);
            return;
        }

        if (savedInstanceState != null) {
            shouldConfirm = savedInstanceState.getBoolean(KEY_SHOULD_SHOW_CONFIRM, false);
        } else {
            shouldConfirm = false;
            presenter.start();
        }
    }

    /**
     * Used for download failures; see showUnknownError for how it differs.
     */
    @Override
    public void showError(String message) {
        if (isResumed2()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment.Builder()
                    .title(getString(R.string.restore_unknown_error_title))
                    .message(getString(R.string.restore_unknown_error_message, message))
                    .setCancelable(false)
                    .positiveButton(getString(R.string.restore_error_positive_button_label))
                    .negativeButton(getString(R.string.restore_error_negative_button_label))
                    .build();
            dialog.setTargetFragment(null, UNKNOWN_ERROR_DIALOG);
            dialog.show(getSupportFragmentManager(), "unknown_error_dialog");
        } else {
            sendErrorPending(3, message);
        }
    }
}
