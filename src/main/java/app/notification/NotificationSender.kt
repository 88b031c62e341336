/*
 * Posts the "update tokens" status notification and logs analytics events for notifications. The
 * value 111 is used in three places: the intent extra, the PendingIntent request code and the
 * notify id. So posting again replaces the existing notification, and a tap opens RoutingActivity
 * with that id. The tap helper only logs an event and posts nothing.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.analytics.AnalyticsLogger
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.notification.RoutingActivity
import notification.channel.ChannelType

class NotificationSender {
    companion object {
        @JvmStatic
        fun sendTapNotification(context: Context) {
            // The error fields keep their empty defaults, so buildParams leaves them out.
            sendAnalyticsEvent(context = context, action = "tap")
        }

        @JvmStatic
        fun sendUpdateTokensNotification(context: Context) {
            val notificationIntent = Intent(context, RoutingActivity::class.java).apply {
                // Passes the notification id to RoutingActivity in an extra.
                putExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", 111)
            }
            // The notification id as request code: FLAG_CANCEL_CURRENT replaces only this
            // notification's earlier PendingIntent.
            val contentIntent = PendingIntent.getActivity(context, 111, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
            val notificationTitle = context.getString(R.string.update_tokens_notification_title)
            val notificationMessage = context.getString(R.string.update_tokens_notification_message)

            // Posted on the STATUS channel. On Oreo and later, that channel's settings decide how
            // it is shown.
            val notificationBuilder = NotificationCompat.Builder(context, ChannelType.STATUS.channelId).apply {
                setTicker(notificationTitle)
                setContentTitle(notificationTitle)
                setContentText(notificationMessage)
                // The notification is removed when tapped.
                setAutoCancel(true)
                // Re-posting under id 111 updates the notification silently.
                setOnlyAlertOnce(true)
                setSmallIcon(R.drawable.ic_notification_backup_01)
                setContentIntent(contentIntent)
                priority = NotificationCompat.PRIORITY_DEFAULT
                // When expanded, the full message is shown rather than a single truncated line.
                setStyle(
                        NotificationCompat.BigTextStyle()
                                .setBigContentTitle(notificationTitle)
                                .bigText(notificationMessage))
            }

            NotificationManagerCompat.from(context)
                    .notify(111, notificationBuilder.build())
        }

        private fun sendAnalyticsEvent(context: Context, action: String, error_code: String = "", error_message: String = "") {
            val analyticsLog = AnalyticsLogger(context)
            val params = UpdateTokensEventParams.buildParams(action, error_code, error_message)
            // Every event goes under the name "ntf_other". The action and any error details are in
            // the params.
            analyticsLog.logEventWithData("ntf_other", params)
        }
    }
}
