/*
 * Turns a notification tap into the right screen: onCreate reads an integer id from the launching
 * intent's extras and calls one private helper per id, then finishes itself. Many helpers use
 * TaskStackBuilder to start MainActivity first and the target screen on top of it, so Back leads
 * into the app instead of out of it. Other helpers start a single activity, some with extras
 * copied from the tapped intent. Several helpers also send a tap log or broadcast after launching.
 * An id that matches no branch starts nothing, and the activity still finishes.
 */
package jp.co.weltalin.android.ybackup.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailActivity;
import jp.co.weltalin.android.ybackup.backup.notification.BackupNotificationReceiver;
import jp.co.weltalin.android.ybackup.backup.status.BackupImpossibleNotifier;
import jp.co.weltalin.android.ybackup.report.BackupReportActivity;
import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import jp.co.weltalin.android.ybackup.serviceinfo.FetchServiceInfoWorker;
import jp.co.weltalin.android.ybackup.serviceinfo.ServiceInfoActivity;
import jp.co.weltalin.android.ybackup.settings.SettingsTopActivity;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity;

import app.factory.ClientFactory;

import app.common.NotificationHelper;

import app.notification.NotificationSender;

import device.DeviceInfo;

/**
 * Notification を Tap した際に呼ばれ、各 Activity を起動するクラスです。
 * TaskStack を create し、有効にします。
 */
public class RoutingActivity extends AppCompatActivity {

    /**
     * Builds a two-level stack: MainActivity on the restore tab, with RestoreActivity above it.
     * The error code is copied from the tapped intent and is 0 when absent. The tap is logged as
     * "rst_adb_err" only after the activities have started.
     */
    private void openAdbRestoreError(Intent intent) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.RESTORE_TAB);

        Intent restoreActivityIntent = new Intent(this, RestoreActivity.class);
        restoreActivityIntent.putExtra(RestoreActivity.EXTRA_ERROR_CODE, intent.getIntExtra(RestoreActivity.EXTRA_ERROR_CODE, 0));
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(restoreActivityIntent);
        taskStackBuilder.startActivities();

        NotificationHelper.logForTracking(this
                , "tap", "rst_adb_err");
    }

    /**
     * The article timestamp defaults to 0 when the extra is missing. The tap is logged before the
     * Main → Settings → ServiceInfo stack from openServiceInfo is opened.
     */
    private void handleArticleTap(Intent intent) {
        long datetime = intent.getLongExtra("key_article_datetime", 0);
        FetchServiceInfoWorker.sendTapLog(getApplicationContext(), datetime);
        openServiceInfo();
    }

    /**
     * Starts only AccountActionActivity, with the refresh action and a PendingIntent for
     * MainActivity in EXTRA_DONE_INTENT, which gives the account screen a place to go when it is
     * done. No back stack is built here.
     */
    private void openAccountAction() {
        Intent intent = new Intent(this, AccountActionActivity.class);
        intent.setAction(AccountActionActivity.ACTION_REFRESH);
        Intent contentIntent = new Intent(this, MainActivity.class);
        intent.putExtra(AccountActionActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(this, contentIntent));
        startActivity(intent);

        NotificationSender.sendTapNotification(this);
    }

    /**
     * Stack of MainActivity on the backup item tab, then the detail screen for the given id. The
     * id is passed through as is, so it is null if the tapped intent lacked it.
     */
    private void openBackupItemDetail(String boxMediaFileUuid) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.BACKUP_ITEM_TAB);

        Intent backupItemDetail = new Intent(this, BackupItemDetailActivity.class);
        backupItemDetail.putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, boxMediaFileUuid);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(backupItemDetail);
        taskStackBuilder.startActivities();
    }

    /**
     * Plain launch with no tab extra, so MainActivity chooses its own tab.
     */
    private void openMain() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
    }

    /**
     * The permission list comes from the device info built by ClientFactory. The MainActivity
     * PendingIntent is passed as the target to continue to after the request.
     */
    private void openRequestPermission() {
        DeviceInfo deviceInfo = ClientFactory.createFidoClient(this.getApplicationContext());
        PendingIntent mainPendingIntent = PendingIntentsKt.getActivityPendingIntent(this, new Intent(this, MainActivity.class));

        RequestPermissionActivity.startRequestPermission(this, mainPendingIntent, true, deviceInfo.getAllRequiredPermissions());
    }

    /**
     * Three levels, so Back from ServiceInfo goes to SettingsTop and then to Main.
     */
    private void openServiceInfo() {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(new Intent(this, SettingsTopActivity.class));
        taskStackBuilder.addNextIntent(new Intent(this, ServiceInfoActivity.class));
        taskStackBuilder.startActivities();
    }

    /**
     * Two levels: SettingsTop on top of MainActivity.
     */
    private void openSettings() {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(new Intent(this, SettingsTopActivity.class));
        taskStackBuilder.startActivities();
    }

    /**
     * Opens MainActivity on the backup tab with the "is_backup_impossible" flag set, then logs the
     * tap through BackupImpossibleNotifier.
     */
    private void openBackupImpossible() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.BACKUP_TAB);
        intent.putExtra("is_backup_impossible", true);
        startActivity(intent);
        BackupImpossibleNotifier.logTapEvent(this);
    }

    /**
     * Second-level dispatch for notification id 100. The tap broadcast with the content string is
     * sent before the type is checked, so it goes out for every type. Types 1, 2 and 9 open Main.
     * Types 3, 5, 7 and 8 open Settings. Type 4 requests permissions. Any other type, including
     * the default 0, starts nothing after the broadcast.
     */
    private void routeBackupNotification(Intent intent) {
        int notificationType = intent.getIntExtra("jp.co.weltalin.android.ybackup.backup.notification.extra.TYPE", 0);
        String content = intent.getStringExtra("jp.co.weltalin.android.ybackup.backup.notification.extra.CONTENT");
        BackupNotificationReceiver.sendTapBroadcast(this, content);

        if (1 == notificationType) {
            openMain();
        } else if (2 == notificationType) {
            openMain();
        } else if ((3 == notificationType)
                || (8 == notificationType)
                || (7 == notificationType)) {
            openSettings();
        } else if (4 == notificationType) {
            openRequestPermission();
        } else if (9 == notificationType) {
            openMain();
        } else if (5 == notificationType) {
            openSettings();
        }
    }

    /**
     * Stack of MainActivity on the backup item tab with BackupReportActivity above it. The tap is
     * then logged as "bak_rep_ntf".
     */
    private void openBackupReport() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.BACKUP_ITEM_TAB);

        Intent backupReportActivityIntent = new Intent(this, BackupReportActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(backupReportActivityIntent);
        taskStackBuilder.startActivities();

        BackupReportReceiver.logEvent(this, "tap", "bak_rep_ntf");
    }

    /**
     * Shared by ids 117 and 118. Starts a single MainActivity on the backup item tab, with no
     * stack above it.
     */
    private void openMainForBackup() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.BACKUP_ITEM_TAB);
        startActivity(intent);
    }

    /**
     * Reads the id with the same extra key the detail activity uses, so the same key works on both
     * sides.
     */
    private void openBackupItemFromIntent(Intent intent) {
        String boxMediaFileUuid = intent.getStringExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID);
        openBackupItemDetail(boxMediaFileUuid);
    }

    /**
     * Forwards the VCF file string and the content PendingIntent. NEW_TASK with CLEAR_TASK makes
     * RestoreVcfActivity the root of a fresh task, so it does not sit on top of whatever was open.
     */
    private void openRestoreVcf(Intent intent) {
        Intent restoreVcfActivity = new Intent(this, RestoreVcfActivity.class);
        restoreVcfActivity.putExtra(RestoreVcfActivity.EXTRA_VCF_FILE
                , intent.getStringExtra(RestoreVcfActivity.EXTRA_VCF_FILE));
        restoreVcfActivity.putExtra(RestoreVcfActivity.EXTRA_CONTENT_INTENT
                , (PendingIntent) intent.getParcelableExtra(RestoreVcfActivity.EXTRA_CONTENT_INTENT));
        restoreVcfActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restoreVcfActivity);
    }

    /**
     * Same stack as the error case, but RestoreActivity is marked completed and gets the result
     * string. The tap is logged as "rst_adb_comp".
     */
    private void openAdbRestoreComplete(Intent intent) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.RESTORE_TAB);
        Intent restoreActivityIntent = new Intent(this, RestoreActivity.class);
        restoreActivityIntent.putExtra(RestoreActivity.EXTRA_COMPLETED, true);
        restoreActivityIntent.putExtra(RestoreActivity.EXTRA_RESULT
                , intent.getStringExtra(RestoreActivity.EXTRA_RESULT));
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainActivityIntent);
        taskStackBuilder.addNextIntent(restoreActivityIntent);
        taskStackBuilder.startActivities();

        NotificationHelper.logForTracking(this
                , "tap", "rst_adb_comp");
    }

    /**
     * Forwards the result code (0 when absent), the message and the content PendingIntent. It uses
     * the same fresh-task flags as openRestoreVcf.
     */
    private void openRestoreVcfResult(Intent intent) {
        Intent restoreVcfActivity = new Intent(this, RestoreVcfActivity.class);
        restoreVcfActivity.putExtra(RestoreVcfActivity.EXTRA_RESULT_CODE
                , intent.getIntExtra(RestoreVcfActivity.EXTRA_RESULT_CODE, 0));
        restoreVcfActivity.putExtra(RestoreVcfActivity.EXTRA_RESULT_MESSAGE
                , intent.getStringExtra(RestoreVcfActivity.EXTRA_RESULT_MESSAGE));
        restoreVcfActivity.putExtra(RestoreVcfActivity.EXTRA_CONTENT_INTENT
                , (PendingIntent) intent.getParcelableExtra(RestoreVcfActivity.EXTRA_CONTENT_INTENT));
        restoreVcfActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restoreVcfActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //Extraにnotification_idが含まれている場合、通知からの起動
        int notificationId = intent.getIntExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", -1);
        if (100 == notificationId) {
            routeBackupNotification(intent);
        } else if (104 == notificationId) {
            handleArticleTap(intent);
        } else if (106 == notificationId) {
            openBackupItemFromIntent(intent);
        } else if (111 == notificationId) {
            openAccountAction();
        } else if (112 == notificationId) {
            openRestoreVcf(intent);
        } else if (113 == notificationId) {
            openAdbRestoreComplete(intent);
        } else if (114 == notificationId) {
            openRestoreVcfResult(intent);
        } else if (115 == notificationId) {
            openAdbRestoreError(intent);
        } else if (116 == notificationId) {
            openBackupReport();
        } else if (117 == notificationId
                || 118 == notificationId) {
            openMainForBackup();
        } else if (119 == notificationId) {
            openBackupImpossible();
        }
        // Runs after every branch, including no match, so this screen-less router is never left in
        // the task.
        finish();
    }
}
