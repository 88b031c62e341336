/*
 * Broadcast receiver that reacts to each broadcast by first running the upload-summary use case
 * with a callback that ignores every outcome. It then shows the monthly backup report notification
 * only if the user is logged in, auto backup is active, and backup is enabled for images or
 * videos. showNotification builds a notification that opens RoutingActivity and posts it under a
 * fixed ID. It logs a view event only when the notification channel is allowed.
 */
package jp.co.weltalin.android.ybackup.report

import app.analytics.AnalyticsLogger
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import notification.channel.ChannelType
import app.core.ComponentFactory
import app.executor.UseCase
import app.factory.ClientFactory
import java.util.Calendar
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.notification.RoutingActivity
import app.model2.LoginStatus
import app.backup.model.StorageFactories
import app.usecase.RegisterReportNotificationUseCase
import app.media.MediaCategory

class BackupReportReceiver : BroadcastReceiver() {

    /**
     * The callback discards the result, any error and completion, so a failing use case has no
     * effect on this receiver.
     */
    private val callback: UseCase.Callback<Void> = NoOpCallback()

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        // The use case runs before the login and setting checks. It therefore runs on every
        // broadcast that has a context and an intent, even when no notification follows.
        val param = RegisterReportNotificationUseCase.Param(BackupReportReceiver::class.java)
        ComponentFactory.createUploadSummaryUseCase(context).execute(callback, param)

        // Check if not logged in
        // if so, do nothing
        val loginStatus = StorageFactories.createPrimaryStore(context).getLoginStatus()
        if (loginStatus == LoginStatus.NOT_LOGIN) {
            return
        }

        // Check auto backup setting
        // if not enabled, do nothing
        val boxFileHelper = ComponentFactory.createBoxFileHelper(context)
        if (!boxFileHelper.isAutoBackupActive) {
            return
        }

        //  If both auto backup settings for video and photo are off, do nothing
        if (!boxFileHelper.isEnabledFor(MediaCategory.IMAGE)
                && !boxFileHelper.isEnabledFor(MediaCategory.VIDEO)) {
            return
        }
        showNotification(context)
    }

    private fun showNotification(context: Context) {
        val calendar = Calendar.getInstance()
        // The title names the previous month. During January the calendar moves back to December
        // of the prior year, MONTH reads 11, and the title receives 12.
        calendar.add(Calendar.MONTH, -1)
        val title = context.getString(
            R.string.backup_report_notification_title,
            calendar.get(Calendar.MONTH) + 1
        )
        val message =
            context.getString(R.string.backup_report_notification_message)
        val intent = Intent(context, RoutingActivity::class.java)
        // The opening intent carries NOTIFICATION_ID under EXTRA_KEY.
        intent.putExtra(EXTRA_KEY, NOTIFICATION_ID)
        // The request code equals NOTIFICATION_ID. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with the same request code, and FLAG_IMMUTABLE keeps it from being
        // altered.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channelType = ChannelType.OTHER
        val builder = NotificationCompat.Builder(context, channelType.channelId)
        builder.setContentTitle(title)
        builder.setTicker(title)
        builder.setContentText(message)
        builder.setAutoCancel(true)
        builder.setSmallIcon(R.drawable.ic_notification_backup_01)
        builder.setContentIntent(pendingIntent)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        val notification = builder.build()
        // Because the ID is fixed, a new report notification replaces one that is still showing.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        val ssoClient = ClientFactory.createSsoClient(context)
        // The notification is posted either way. Only the "view" log depends on whether ssoClient
        // reports the channel as allowed.
        val enabled: Boolean = ssoClient.isChannelAllowed(channelType.channelId)
        if (enabled) {
            logEvent(context, "view", NOTIFICATION_EVENT_OBJ_ID)
        }
    }

    private class NoOpCallback : UseCase.Callback<Void> {
        override fun onResult(param: Void?) {

        }

        override fun onError(error: Throwable) {

        }

        override fun onComplete() {

        }
    }

    companion object {

        private const val NOTIFICATION_ID = 116
        private const val EXTRA_KEY = "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID"
        private const val NOTIFICATION_EVENT_OBJ_ID = "bak_rep_ntf"

        @JvmStatic
        fun logEvent(context: Context, event: String, status: String) {
            val params = ReportLogs.buildLogParams(event, status)
            AnalyticsLogger(context).logEventWithData("ntf_other", params)
        }
    }
}
