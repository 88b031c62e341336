/*
 * Posts the VCF download and restore notifications and logs notification analytics. Each public
 * show method puts a fixed id and its payload extras on an Intent for RoutingActivity, then calls
 * show, which wraps it in a PendingIntent, picks complete or error text by isError and posts on
 * the RESTORE_VCF_DOWNLOAD_COMPLETE channel. The id doubles as the notify id, so posting the same
 * kind again replaces the earlier notification, while the four kinds (112 to 115) can be shown
 * side by side. logForTracking is independent and sends one "ntf_other" event.
 */
package app.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.analytics.AnalyticsLogger
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.notification.RoutingActivity
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity
import notification.channel.ChannelType

class NotificationHelper {

    companion object {
        private fun show(
            context: Context,
            intent: Intent,
            notificationId: Int,
            isError: Boolean
        ) {
            // Both strings are set exactly once in the branch below, and every title and message
            // comes from the restore_vcf_download resources.
            var notificationTitle: String
            var notificationMessage: String

            // Extras don't count when PendingIntents are matched, and every caller targets the
            // same activity, so the notification id is used as the request code. FLAG_CANCEL_CURRENT
            // then cancels only the PendingIntent made before for the same id and replaces it.
            // FLAG_IMMUTABLE states mutability, which Android 12 and later require.
            val mainIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            if (!isError) {
                notificationTitle =
                    context.getString(R.string.restore_vcf_download_complete_notification_title)
                notificationMessage =
                    context.getString(R.string.restore_vcf_download_complete_notification_message)
            } else {
                notificationTitle =
                    context.getString(R.string.restore_vcf_download_error_notification_title)
                notificationMessage =
                    context.getString(R.string.restore_vcf_download_error_notification_message)
            }

            // One PendingIntent serves as tap target and full-screen intent, so both open
            // RoutingActivity with identical extras; auto-cancel removes the notification after a
            // tap.
            val notificationBuilder =
                NotificationCompat.Builder(context, ChannelType.RESTORE_VCF_DOWNLOAD_COMPLETE.channelId)
                    .setContentTitle(notificationTitle)
                    .setTicker(notificationTitle)
                    .setContentText(notificationMessage)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_backup_01)
                    .setContentIntent(mainIntent)
                    .setFullScreenIntent(mainIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)

            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notificationId, notificationBuilder.build())
        }

        @JvmStatic
        fun logForTracking(
            context: Context,
            event: String,
            status: String
        ) {
            // A new logger is made per call; for example, event "open" with status "ok" gives the
            // parameters act=open and stat=ok.
            val tracker = AnalyticsLogger(context)
            tracker.logEventWithData("ntf_other", EventParams.build(event, status))
        }

        // VCF復元エラー通知
        @JvmStatic
        fun showVcfRestoreError(
            context: Context,
            errorCode: Int
        ) {
            // The extra carries the same id, 115, that is passed to show below, so the two values
            // must change together.
            val intent = Intent(context, RoutingActivity::class.java)
            intent.putExtra(
                "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID",
                115
            )
            intent.putExtra(RestoreActivity.EXTRA_VCF_DOWNLOAD_ERROR_CODE, errorCode)

            show(
                context,
                intent,
                115,
                true
            )
        }

        // VCF復元エラー通知（結果コード・メッセージ・完了インテント付き）
        @JvmStatic
        fun showVcfRestoreProgress(
            context: Context,
            progress: Int,
            message: String?,
            doneIntent: PendingIntent
        ) {
            // progress is stored under the result-code extra and isError is true, so this shows
            // the error title and message whatever the progress value; doneIntent travels inside
            // the extra as a Parcelable.
            val intent = Intent(context, RoutingActivity::class.java)
            intent.putExtra(
                "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID",
                114
            )
            intent.putExtra(RestoreVcfActivity.EXTRA_RESULT_CODE, progress)
            intent.putExtra(RestoreVcfActivity.EXTRA_ERROR_MESSAGE, message)
            intent.putExtra(RestoreVcfActivity.EXTRA_DONE_INTENT, doneIntent)

            show(
                context,
                intent,
                114,
                true
            )
        }

        // VCFダウンロード完了通知
        @JvmStatic
        fun showVcfDownloadComplete(
            context: Context,
            vcfFilePath: String
        ) {
            // Uses RestoreActivity's file-path extra with the success text, whereas the 112
            // variant uses RestoreVcfActivity's keys.
            val intent = Intent(context, RoutingActivity::class.java)
            intent.putExtra(
                "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID",
                113
            )
            intent.putExtra(RestoreActivity.EXTRA_VCF_FILE_PATH, vcfFilePath)

            show(
                context,
                intent,
                113,
                false
            )
        }

        // VCFダウンロード完了通知（PendingIntent付き）
        @JvmStatic
        fun showVcfDownloadCompleteWithIntent(
            context: Context,
            vcfFilePath: String,
            doneIntent: PendingIntent
        ) {
            // Same success text as the 113 notification but under id 112, with RestoreVcfActivity
            // keys and a doneIntent, so both can be shown at once.
            val intent = Intent(context, RoutingActivity::class.java)
            intent.putExtra(
                "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID",
                112
            )
            intent.putExtra(RestoreVcfActivity.EXTRA_VCF_FILE_PATH, vcfFilePath)
            intent.putExtra(RestoreVcfActivity.EXTRA_DONE_INTENT, doneIntent)

            show(
                context,
                intent,
                112,
                false
            )
        }
    }
}
