/*
 * Clears stored backup and restore status on boot or when a delayed alarm fires. scheduleReset
 * sets a one-shot alarm that broadcasts ACTION_RESET_CONFIG back to this receiver. onReceive skips
 * all work while either status equals 1; otherwise it resets in the background, clearing each
 * status that is 2 or 3. forceResetConfig also clears status 1 and runs on the caller's thread.
 */
package jp.co.weltalin.android.ybackup.backup.resetconfig;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.core.AsyncReceiver;

import app.backup.BackupStatusPreferences;

import app.util.AlarmScheduler;

import app.restore3.RestoreStatusConfig;

public class ResetConfigReceiver extends AsyncReceiver {

    private static final String ACTION_RESET_CONFIG =
            "action_reset_config";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Null or empty actions are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // While either side is at 1, nothing is cleared, even a 2 or 3 on the other side. An alarm
        // that fires at that moment is dropped and not set again.
        if (isConfigInUse(context)) {
            return;
        }

        // Any other action passes the checks above but does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || ACTION_RESET_CONFIG.equals(action)) {
            runResetConfig(context);
        }

    }

    private void runResetConfig(final Context context) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                resetConfig(context, false);
            }
        });
    }

    private boolean isConfigInUse(Context context) {
        Context applicationContext = context.getApplicationContext();
        BackupStatusPreferences backupStatus = new BackupStatusPreferences(applicationContext);
        RestoreStatusConfig restoreStatus = new RestoreStatusConfig(applicationContext);

        return backupStatus.getStatus() == 1
                || restoreStatus.getStatus() == 1;
    }

    /**
     * ステータス情報をリセットする。
     * バックアップ、復元共にステータスが 3 または 2（forceReset 時は 1 も）の場合はクリアする。
     */
    private static void resetConfig(Context context, boolean forceReset) {
        Context applicationContext = context.getApplicationContext();

        BackupStatusPreferences backupStatus = new BackupStatusPreferences(applicationContext);
        // Example: backup 2 and restore 1 with forceReset false clears only the backup side. The
        // two sides use different clear methods, clearAll and clear.
        int status = backupStatus.getStatus();
        // && binds tighter than ||, so status 1 is cleared only when forceReset is true.
        if (status == 3
                || status == 2
                || forceReset && status == 1) {
            backupStatus.clearAll();
        }

        RestoreStatusConfig restoreStatus = new RestoreStatusConfig(applicationContext);
        status = restoreStatus.getStatus();
        if (status == 3
                || status == 2
                || forceReset && status == 1) {
            restoreStatus.clear();
        }
    }

    /** ステータス情報を強制的にリセットする。 */
    public static void forceResetConfig(Context context) {
        // Runs synchronously on the caller's thread and skips the in-use check.
        resetConfig(context, true);
    }

    /**
     * n ミリ秒後にステータス情報のリセットをセットする。
     * 既にセットされている場合は上書きする。
     */
    public static void scheduleReset(Context context, long runDelayInMillis) {
        // Cancelling first replaces any pending reset. createResetIntent always builds the same
        // action and request code, so the cancel matches the earlier alarm.
        cancelResetAlarm(context);
        // 86,400,000 ms (24 hours), which fits in an int. Example: a delay of 0 or less fires
        // about a day later, while 5000 fires about five seconds later.
        final long DEFAULT_DELAY_IN_MILLIS = 1000 * 60 * 60 * 24;
        setResetAlarm(context, runDelayInMillis > 0 ? runDelayInMillis : DEFAULT_DELAY_IN_MILLIS);
    }

    private static PendingIntent createResetIntent(Context context) {
        Intent alarmIntent = new Intent(context, ResetConfigReceiver.class);
        alarmIntent.setAction(ACTION_RESET_CONFIG);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, alarmIntent, flags);
    }

    private static void setResetAlarm(
            Context context, long runDelayInMillis) {
        PendingIntent pendingIntent = createResetIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // RTC is wall-clock time and does not wake the device, so the reset may run only once the
        // device is awake.
        AlarmScheduler.setAlarm(alarmManager,
                AlarmManager.RTC,
                System.currentTimeMillis() + runDelayInMillis,
                pendingIntent);
    }

    /**
     * Removes a pending reset without setting a new one.
     */
    public static void cancelResetSchedule(Context context) {
        cancelResetAlarm(context);
    }

    private static void cancelResetAlarm(Context context) {
        PendingIntent pendingIntent = createResetIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, the cancel is skipped without error.
        if (alarmManager == null) {
            return;
        }

        alarmManager.cancel(pendingIntent);
    }
}
