/*
 * Turns backup status events into system notifications and analytics events. Each notify method
 * builds a title and message from string resources and passes them to showNotification, together
 * with a numeric status code and a content key. showNotification posts on the STATUS channel. The
 * log methods send one of two analytics event names with parameter maps built by LogParams. View
 * logs are gated on userState, while tap and delete logs are always sent. formatSize and
 * computePercent work out the figures shown in the quota shortage title from the PageWindow.
 */
package backup.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.analytics.AnalyticsLogger;
import app.clients.NotificationSystemInfo;
import app.paging.PageWindow;
import app.prefs.DecimalRounding;

import java.util.Map;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.notification.BackupNotificationReceiver;

import notification.channel.ChannelType;
import notification.channel.NotificationChannels;

public class BackupNotificationLogger implements NotificationListener, ScreenLogListener {

    private Context context;
    private AnalyticsLogger analytics;
    /**
     * Consulted before each view log: the weekly-status logs check overall notification
     * permission, and the screen-action logs check the STATUS channel.
     */
    private NotificationSystemInfo userState;

    public BackupNotificationLogger(Context context, NotificationSystemInfo userState) {
        this.context = context;
        this.analytics = new AnalyticsLogger(context);
        this.userState = userState;
    }

    /**
     * Shows a single status notification whose tap opens the routing intent with type and content
     * extras, and whose dismissal goes to BackupNotificationReceiver with the same content key.
     */
    private void showNotification(String title, String message, int type, String content) {

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // When the user has turned notifications off, nothing is built or posted, and no
        // PendingIntent is created.
        if (!manager.areNotificationsEnabled()) return;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, ChannelType.STATUS.getChannelId())
                .setAutoCancel(true)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_backup_01)
                .setDefaults(Notification.DEFAULT_VIBRATE);

        // All notifications share id 100, also used as request code. A new status replaces the shown one,
        // and FLAG_CANCEL_CURRENT drops the previous PendingIntent so the new extras take effect.
        Intent showIntent = NotificationChannels.createRoutingIntent(context, 100);
        // The type passed in by each notify method is the same number BackupStatusPresenter
        // dispatched on, for example 3 for quota shortage and 9 for partially granted storage.
        showIntent.putExtra("jp.co.weltalin.android.ybackup.backup.notification.extra.TYPE", type);
        // The content key matches the act string that logScreenAction records for the same status,
        // so later tap and delete logs can be matched to the view log.
        showIntent.putExtra("jp.co.weltalin.android.ybackup.backup.notification.extra.CONTENT", content);
        PendingIntent showPendingIntent =
                PendingIntent.getActivity(context,
                        100,
                        showIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(showPendingIntent);
        // The delete intent carries the content key, so a swipe-away can be logged against the
        // status that was shown.
        notificationBuilder.setDeleteIntent(BackupNotificationReceiver.createDeleteLogIntent(context, content));

        manager.notify(100, notificationBuilder.build());
    }

    /**
     * Records a view of the weekly status with stat set to the given outcome, but only when
     * notifications are enabled for the user.
     */
    private void logWeeklyStatus(String statStm) {
        if (!userState.areNotificationsEnabled()) return;

        Map<String, Object> params = LogParams.buildStatusParams("view", statStm);
        analytics.logEventWithMap("ntf_weekly_status", params);
    }

    /**
     * Records a screen-action view for a status notification, but only when the STATUS channel is
     * allowed. The check is made whether or not the notification was actually posted.
     */
    private void logScreenAction(String act) {
        if (!userState.isChannelAllowed(ChannelType.STATUS.getChannelId())) return;

        Map<String, Object> params = LogParams.buildScreenParams("view", act);
        analytics.logEventWithMap("screen_action_log", params);
    }

    /**
     * Tap and delete logs skip the userState check, because they come from a notification the user
     * already saw.
     */
    @Override
    public void logTap(String uri) {
        Map<String, Object> params = LogParams.buildScreenParams("tap", uri);
        analytics.logEventWithMap("screen_action_log", params);
    }

    @Override
    public void logDelete(String uri) {
        Map<String, Object> params = LogParams.buildScreenParams("delete", uri);
        analytics.logEventWithMap("screen_action_log", params);
    }

    @Override
    public void logFinish(PageWindow windows) {

        if (windows.pageSize() == windows.pageNumber()) {
            logWeeklyStatus("finish");
            return;
        }
        logWeeklyStatus("no_finish");
    }

    @Override
    public void logInfinityCap() {
        logWeeklyStatus("infinity_cap");
    }

    @Override
    public void logQuotaShortage() {
        logScreenAction("quota_shortage");
    }

    @Override
    public void logNoTarget() {
        logScreenAction("no_target");
    }

    @Override
    public void logQuotaOverFree() {
        logScreenAction("quota_over_for_free_user");
    }

    @Override
    public void logQuotaOverPurchased() {
        logScreenAction("quota_over_for_purchased_user");
    }

    @Override
    public void logNoPermission() {
        logScreenAction("no_permission");
    }

    @Override
    public void logNonActive() {
        logScreenAction("non_active");
    }

    @Override
    public void logStoragePartiallyGranted() {
        logScreenAction("storage_permission_partially_granted");
    }

    @Override
    public void notifyQuotaShortage(PageWindow windows) {
        // createdAt is used as the total and modifiedAt as the used amount. The title format
        // receives the free space string first and the used percentage second.
        showNotification(
                String.format(
                        context.getString(R.string.backup_notification_quota_shortage_title),
                        formatSize(windows.createdAt(), windows.modifiedAt()),
                        computePercent(windows.createdAt(), windows.modifiedAt())
                ),
                context.getString(R.string.backup_notification_quota_shortage_message),
                3,
                "quota_shortage");
    }

    @Override
    public void notifyNoTarget() {
        showNotification(
                context.getString(R.string.backup_notification_no_target_title),
                context.getString(R.string.backup_notification_no_target_message),
                5,
                "no_target");
    }

    @Override
    public void notifyQuotaOverFree() {
        showNotification(
                context.getString(R.string.backup_notification_quota_over_for_free_user_title),
                context.getString(R.string.backup_notification_quota_over_for_free_user_message),
                7,
                "quota_over_for_free_user");
    }

    @Override
    public void notifyQuotaOverPurchased() {
        showNotification(
                context.getString(R.string.backup_notification_quota_over_for_purchased_user_title),
                context.getString(R.string.backup_notification_quota_over_for_purchased_user_message),
                8,
                "quota_over_for_purchased_user");
    }

    @Override
    public void notifyNoPermission() {
        showNotification(
                context.getString(R.string.backup_notification_no_permission_title),
                context.getString(R.string.backup_notification_no_permission_message),
                4,
                "no_permission");
    }

    /**
     * Uses status code 2 with content key "non_active", which pairs this notification with
     * logNonActive rather than a "no_backup" key.
     */
    @Override
    public void notifyNoBackup() {
        showNotification(
                context.getString(R.string.backup_notification_no_backup_title),
                context.getString(R.string.backup_notification_no_backup_message),
                2,
                "non_active");
    }

    @Override
    public void notifyStoragePartiallyGranted() {
        showNotification(
                context.getString(R.string.backup_notification_storage_permission_partially_granted_title),
                context.getString(R.string.backup_notification_storage_permission_partially_granted_message),
                9,
                "storage_permission_partially_granted");

    }

    @Override
    public void sendPageLog() {

    }

    /** BackupNotificationReceiver hands this logger to the presenter; nothing is kept here. */
    @Override
    public void setPresenter(BackupStatusPresenter presenter) {
    }

    /**
     * Returns the free space (total minus used) in units of 1024^3 bytes as a string. It returns
     * "0" for negative input or when nothing is free. For example, 1610612736 free bytes divide to
     * 1.5 before DecimalRounding.floorTo(an, 2).
     */
    String formatSize(long total, long used) {
        if (total < 0 || used < 0) return "0";
        long diff = (total - used);
        if (diff <= 0) return "0";

        double div = 1024.0 * 1024 * 1024;
        double an = diff / div;
        double value = DecimalRounding.floorTo(an, 2);
        // A positive free amount that rounds down to 0.0 is shown as "0.01", so the title never
        // claims zero space while some bytes remain.
        if (value == 0.0) return "0.01";
        return String.valueOf(value);
    }

    /**
     * Returns the used share of total as a whole percent, with negative input giving 0.
     */
    int computePercent(long total, long used) {
        if (total < 0 || used < 0) return 0;

        double an = (double) (used * 100) / total;
        // When usage meets or exceeds total, the result is 100 regardless of the division above,
        // so a zero or smaller total never reaches the rounding step.
        if (total <= used) return 100;

        int ceil = (int) DecimalRounding.ceilTo(an, 0);
        // 100 is reserved for the full case. For example, used 995 of total 1000 gives 99.5, which
        // is reported as 99 if the ceiling reaches 100.
        return ceil == 100 ? 99 : ceil;
    }

}
