/*
 * Broadcast receiver that schedules a weekly backup status check, runs that check and logs tap and
 * delete events. Each onReceive builds a new BackupStatusPresenter with a cutoff seven days before
 * now, then dispatches on the intent action. Boot schedules the alarm, the status action runs the
 * check in the background and then schedules the next alarm, and the two log actions hand the
 * intent's content extra to the presenter. Static helpers build the delete PendingIntent, send the
 * tap broadcast and reschedule the alarm from other code.
 */
package jp.co.weltalin.android.ybackup.backup.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.core.AsyncReceiver;
import app.core.ComponentFactory;

import app.backup2.GlobalConfig;

import app.util.AlarmScheduler;

import java.util.Calendar;
import java.util.Random;

import app.factory.ClientFactory;

import backup.notification.BackupNotificationLogger;
import backup.notification.BackupStatusPresenter;

/** アラームやブロードキャストからの処理実行を担当するレシーバ。 */
public class BackupNotificationReceiver extends AsyncReceiver {

    private static final String ACTION_NOTIFY_BACKUP_STATUS =
            "jp.co.weltalin.android.ybackup.backup.notification.action.NOTIFY_BACKUP_STATUS";
    private static final String ACTION_SEND_TAP_LOG =
            "jp.co.weltalin.android.ybackup.backup.notification.action.SEND_TAP_LOG";
    private static final String ACTION_SEND_DELETE_LOG =
            "jp.co.weltalin.android.ybackup.backup.notification.action.SEND_DELETE_LOG";

    /**
     * Carries the content string that is passed on to onTap or onDelete. If the extra is absent,
     * null is passed.
     */
    private static final String EXTRA_CONTENT =
            "jp.co.weltalin.android.ybackup.backup.notification.extra.CONTENT";

    /**
     * Recreated on every onReceive before dispatch, so the async helpers below find it set.
     */
    private BackupStatusPresenter backupStatusChecker;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // 1週間前の日時
        calendar.add(Calendar.DATE, -7);
        // The same logger object fills both of the presenter's first two parameters.
        BackupNotificationLogger nonActiveLogger = new BackupNotificationLogger(
                context, ClientFactory.createSsoClient(context));
        this.backupStatusChecker = new BackupStatusPresenter(
                nonActiveLogger, nonActiveLogger, ComponentFactory.createBackupItemListTask(context),
                calendar.getTime(), ComponentFactory.createTokenProvider(context), GlobalConfig.peekInstance());

        String action = intent.getAction();
        // Unknown actions do nothing beyond building the presenter above.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleOnBoot(context);
        } else if (ACTION_NOTIFY_BACKUP_STATUS.equals(action)) {
            notifyBackupStatus(context);
        } else if (ACTION_SEND_TAP_LOG.equals(action)) {
            String content = intent.getStringExtra(EXTRA_CONTENT);
            sendTapLog(content);
        } else if (ACTION_SEND_DELETE_LOG.equals(action)) {
            String content = intent.getStringExtra(EXTRA_CONTENT);
            sendDeleteLog(content);
        }
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the previous delete
     * PendingIntent, so only the latest content is delivered. FLAG_IMMUTABLE stops the holder from
     * changing the extras.
     */
    public static PendingIntent createDeleteLogIntent(Context context, String content) {
        Intent deleteIntent = new Intent(context, BackupNotificationReceiver.class);
        deleteIntent.setAction(ACTION_SEND_DELETE_LOG);
        deleteIntent.putExtra(EXTRA_CONTENT, content);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, deleteIntent, flags);
    }

    private void notifyBackupStatus(final Context context) {
        runAsync(() -> sendBackupStatusAndReschedule(context));
    }

    private void sendDeleteLog(final String content) {
        runAsync(() -> logDeleteAction(content));
    }

    private void sendTapLog(final String content) {
        runAsync(() -> logTapAction(content));
    }

    private void scheduleOnBoot(Context context) {
        scheduleBackupStatusAlarm(context);
    }

    /** 定期ステータスチェックをセットする。 */
    private static void scheduleBackupStatusAlarm(Context context) {
        // 定期チェック日時
        Calendar calendar = Calendar.getInstance();
        // Example: Wednesday 15:00 moves to this Saturday. Saturday 09:30 stays today. Saturday
        // 11:00 moves to the Saturday a week later. Setting Sunday as the first day of the week
        // makes Saturday the last day, so the set never moves backwards.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && calendar.get(Calendar.HOUR_OF_DAY) >= 10) {
            calendar.add(Calendar.DATE, 7);
        } else {
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        }
        // Resets the time to 10:00:00; milliseconds are left as they were.
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 8時間のランダム
        int maxRand = 60 * 60 * 8;
        // nextInt(28800) adds 0 to 28,799 seconds, so the alarm falls between 10:00:00 and
        // 17:59:59 on the chosen Saturday.
        calendar.add(Calendar.SECOND, new Random().nextInt(maxRand));

        Intent alarmIntent = new Intent(context, BackupNotificationReceiver.class);
        alarmIntent.setAction(ACTION_NOTIFY_BACKUP_STATUS);

        // Request code 0 with the same action matches the same PendingIntent each time, so the
        // cancel below removes any earlier status alarm before the new one is set.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, nothing is scheduled and the weekly chain stops.
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(pendingIntent);

        AlarmScheduler.setAlarm(
                alarmManager, AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * observeEvents runs first; if it throws, the next alarm is not set.
     */
    private void sendBackupStatusAndReschedule(Context context) {
        backupStatusChecker.observeEvents();
        scheduleBackupStatusAlarm(context);
    }

    private void logDeleteAction(String content) {
        backupStatusChecker.onDelete(content);
    }

    private void logTapAction(String content) {
        backupStatusChecker.onTap(content);
    }

    /**
     * Explicit broadcast to this receiver, so the tap is logged through the async path in
     * onReceive.
     */
    public static void sendTapBroadcast(Context context, String content) {
        Intent broadcast = new Intent(context, BackupNotificationReceiver.class);
        broadcast.setAction(ACTION_SEND_TAP_LOG);
        broadcast.putExtra(EXTRA_CONTENT, content);
        context.sendBroadcast(broadcast);
    }

    /**
     * Same scheduling as after boot, so any pending status alarm is replaced.
     */
    public static void rescheduleBackupStatus(Context context) {
        scheduleBackupStatusAlarm(context);
    }

}
