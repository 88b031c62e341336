/*
 * Asks the user for the runtime permissions passed in the intent, optionally after an agreement
 * screen. It reports the outcome either as an activity result carrying the caller's request id or
 * by sending a caller-supplied PendingIntent. onCreate finishes at once when nothing is missing;
 * otherwise the presenter logs the page and either shows the agreement layout or requests
 * directly. Request codes 1 and 2 separate the rationale and no-rationale paths, and only code 2
 * can lead to a dialog offering app settings. Each finish in this class goes through
 * finishWithResult.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import app.core.ComponentFactory;
import device.DeviceInfo;
import app.dialog.ConfirmDialogFragment;
import app.factory.ClientFactory;
import app.util.ArrayUtils;
import app.util.PendingIntentsKt;
import app.util.PermissionUtils;

import java.util.Arrays;

import jp.co.weltalin.android.ybackup.R;

public class RequestPermissionActivity extends AppCompatActivity
        implements RequestPermissionView, RequestPermissionTrackingView, ConfirmDialogFragment.ResultListener {

    static final String EXTRA_REQUEST_SCREEN = RequestPermissionActivity.class.getPackage().getName() + ".extra.REQUEST_SCREEN";
    static final String EXTRA_REQUEST_PERMISSION = RequestPermissionActivity.class.getPackage().getName() + ".extra.REQUEST_PERMISSION";
    static final String EXTRA_DONE_INTENT = RequestPermissionActivity.class.getPackage().getName() + ".extra.DONE_INTENT";
    /**
     * Public because callers read it back from the result Intent; the other keys are written only
     * through RequestPermissionIntentFactory.
     */
    public static final String EXTRA_REQUEST_ID =  RequestPermissionActivity.class.getPackage().getName() + ".extra.REQUEST_ID";

    private AnalyticsLogger tracker;
    private RequestPermissionPresenter presenter;
    private ScreenViewTracker pageLog;
    /**
     * Used here only for hasAllPermissions checks.
     */
    private DeviceInfo permissionChecker;
    private Button nextButton;
    /**
     * Taken from EXTRA_REQUEST_PERMISSION; when it is null or empty, onCreate treats everything as
     * granted.
     */
    private String[] permissions;
    private PendingIntent doneIntent;

    /**
     * Registered as a field initializer, before the activity starts, as AndroidX requires.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = new AnalyticsLogger(this, AnalyticsLogger.PageData.PERMISSION_REQUEST);
        pageLog = new ScreenViewTracker("setting-setup-permission");
        permissionChecker = ClientFactory.createFidoClient(this);

        Intent intent = getIntent();
        // Defaults to false, so a caller that omits the extra skips the agreement screen and the
        // system prompt comes straight away.
        boolean isFirstRequest = intent.getBooleanExtra(EXTRA_REQUEST_SCREEN, false);

        permissions = intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSION);
        doneIntent = intent.getParcelableExtra(EXTRA_DONE_INTENT);

        // With nothing to ask for, the screen finishes at once with RESULT_OK, before any
        // presenter, page log or layout.
        if (allPermissionsGranted()) {
            finishWithResult(RESULT_OK);
            return;
        }

        // The activity is passed as both view and tracking view, with the helper from
        // ComponentFactory as the settings argument.
        presenter = new RequestPermissionPresenterImpl(
                this,
                this,
                ComponentFactory.createBoxFileHelper(getApplicationContext())
        );

        // setContentView runs only if the presenter calls showContent, so on the direct-request
        // path this activity sets no layout of its own.
        presenter.begin(isFirstRequest);
    }

    @Override
    public void setPresenter(RequestPermissionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void logAgreeShown() {
        tracker.logView(PermissionLog.buildAgreeLog());
    }

    @Override
    public void sendPageLog() {
        tracker.generateEICookie();
        // The cookie is generated before the view log.
        tracker.logViewWithStatus();
        pageLog.sendScreenView();
    }

    @Override
    public void onDialogResult(int request, int result) {
        // 401 is the request code set in showPermissionDeniedDialog; results for other codes are
        // ignored.
        if (request == 401) {
            // RESULT_OK opens this app's details page in system settings; onSettingsResult then
            // re-checks grants and finishes.
            if (result == RESULT_OK) {
                logDialogEvent("pm_app_dlg", "setting");

                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())
                );

                try{
                    settingsLauncher.launch(intent);
                } catch (ActivityNotFoundException e){
                    // With no activity to handle the intent, only a toast is shown and nothing
                    // finishes the screen.
                    Toast.makeText(this, getString(R.string.message_failed_to_app_details), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Closing the dialog finishes according to the grants held right now; any other result
            // code does nothing.
            if(result == RESULT_CANCELED) {
                logDialogEvent("pm_app_dlg", "close");
                finishWithGrantResult();
            }
        }
    }

    @Override
    public void showContent() {
        // The only place a layout is set; the next button hands control to the presenter, which
        // logs the click and then requests.
        setContentView(R.layout.activity_request_permission);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onAgreeClick();
                    }
                }
        );
    }

    @Override
    public void logAgreeClick() {
        tracker.logClick("agree", "btn");

    }

    @Override
    public void requestPermissions() {
        // Code 1 logs the storage and contacts prompt views right after requesting. Code 2 defers
        // that to onRequestPermissionsResult, which logs them only if the result shows a grant or
        // a rationale.
        if (PermissionUtils.hasPermissionRationale(this, permissions)) {
            PermissionUtils.requestMissingPermissions(this, Arrays.asList(permissions), 1);
            logPermissionDialogs(permissions);
        } else {
            PermissionUtils.requestMissingPermissions(this, Arrays.asList(permissions), 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults here are the callback's parallel arrays and shadow the
        // field of the same name.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // A single grant is enough: with storage denied and contacts granted, isPermitted is
            // true and the screen finishes instead of showing the settings dialog.
            boolean isPermitted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isPermitted = true;
                }
            }
            // The rationale is checked after the result, against the arrays returned by the
            // system.
            boolean hasRationale = PermissionUtils.hasPermissionRationale(this, permissions);
            // When neither holds, no prompt views or results are logged; only the settings dialog
            // and its own view log follow.
            if (hasRationale || isPermitted) {
                logPermissionDialogs(permissions);
                logPermissionResults(permissions, grantResults);
                finishWithGrantResult();
            } else {
                showPermissionDeniedDialog();
            }
            return;
        }

        if (requestCode == 1) {
            // Prompt views were already logged at request time on this code, so only the outcomes
            // are logged here.
            logPermissionResults(permissions, grantResults);
            finishWithGrantResult();
        }
    }

    private void logContactsDialog() {
        tracker.logViewModule(PermissionLog.buildContactsDialogLog());
    }

    private void logDialogEvent(String eventName, String actionName) {
        tracker.logClickWithPos(eventName, actionName, "0");
    }

    /**
     * The emptiness check runs first, so hasAllPermissions only ever sees a non-empty array.
     */
    private boolean allPermissionsGranted() {
        return ArrayUtils.isEmpty(permissions) || permissionChecker.hasAllPermissions(permissions);
    }

    private void showPermissionDeniedDialog() {
        ConfirmDialogFragment.Builder dialogBuilder = new ConfirmDialogFragment.Builder();
        // Not cancelable, so the user must pick a button, which routes to onDialogResult.
        dialogBuilder.setCancelable(false);
        dialogBuilder.message(getString(R.string.dialog_notice_message_permission_denied));
        dialogBuilder.positiveButton(getString(R.string.go_setting));
        dialogBuilder.negativeButton(getString(R.string.close));
        dialogBuilder.spanned(true);
        // The null target carries request code 401, the code onDialogResult matches on.
        dialogBuilder.setTargetFragment(null, 401);
        ConfirmDialogFragment dialog = dialogBuilder.build();
        dialog.show(getSupportFragmentManager(), "tag_permission_denied_dialog");

        logAppDialog();
    }

    /**
     * Only storage and contacts map to log modules; other permissions are skipped, and each match
     * logs one view.
     */
    private void logPermissionDialogs(String[] permissions){
        for (String permission : permissions) {
            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                logStorageDialog();
                continue;
            }

            if ("android.permission.READ_CONTACTS".equals(permission)) {
                logContactsDialog();
                continue;
            }
        }
    }

    /**
     * grantResults[i] belongs to permissions[i]; each storage or contacts entry logs permit for
     * PERMISSION_GRANTED and denied otherwise, under its own module.
     */
    private void logPermissionResults(String[] permissions, int[] grantResults){
        for (int i = 0; i < permissions.length; i++) {
            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    logDialogEvent("pm_srg_dlg", "permit");
                } else {
                    logDialogEvent("pm_srg_dlg", "denied");
                }

                continue;
            }

            if ("android.permission.READ_CONTACTS".equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    logDialogEvent("pm_con_dlg", "permit");
                } else {
                    logDialogEvent("pm_con_dlg", "denied");
                }

                continue;
            }
        }
    }

    private void logStorageDialog() {
        tracker.logViewModule(PermissionLog.buildStorageDialogLog());
    }

    private void logAppDialog(){
        tracker.logViewModule(PermissionLog.buildAppDialogLog());
    }


    private void onSettingsResult(ActivityResult result){
        // The settings screen's result code is ignored; grants are read again instead.
        finishWithGrantResult();
    }

    private void finishWithGrantResult(){
        // permissions is non-empty here because the empty case finished in onCreate. For example,
        // asking for storage and contacts with only contacts granted gives RESULT_CANCELED.
        finishWithResult(permissionChecker.hasAllPermissions(permissions) ? RESULT_OK : RESULT_CANCELED);
    }

    private void finishDenied(){
        finishWithResult(RESULT_CANCELED);
    }

    private void finishWithResult(int resultCode){
        // Without doneIntent, the result Intent carries the request id, which is -1 when the
        // caller gave none, as with createIntent. With doneIntent, resultCode is not passed on;
        // the PendingIntent is sent whatever the outcome.
        if(doneIntent == null){
            int requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);
            Intent result = new Intent();
            result.putExtra(EXTRA_REQUEST_ID, requestId);
            setResult(resultCode, result);
        } else {
            PendingIntentsKt.send(doneIntent);
        }
        finish();
    }

    public static void startRequestPermission(
            Context context,
            PendingIntent doneIntent,
            boolean isFirstRequest,
            String[] permissions
    ){
        // Delegates to RequestPermissionIntentFactory.startPermissionRequest.
        RequestPermissionIntentFactory.startPermissionRequest(
                context,
                doneIntent,
                isFirstRequest,
                permissions
        );
    }

    public static Intent createIntentWithRequestId(
            Context context,
            int requestId,
            boolean isFirstRequest,
            String... permissions
    ){
        // Intent for a result launcher; the given request id comes back in the result under
        // EXTRA_REQUEST_ID.
        return RequestPermissionIntentFactory.createRequestIntent(
                context,
                requestId,
                isFirstRequest,
                permissions
        );
    }

    public static Intent createIntent(
            Context context,
            boolean isFirstRequest,
            String... permissions
    ){
        // Intent with neither request id nor done intent, so the result extras report -1.
        return RequestPermissionIntentFactory.createPermissionIntent(
                context,
                isFirstRequest,
                permissions
        );
    }

}
