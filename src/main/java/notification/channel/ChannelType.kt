package notification.channel

import android.app.Notification
import android.app.NotificationManager
import jp.co.weltalin.android.ybackup.R

/**
 * 通知チャネルID.
 */
enum class ChannelType(
        val channelId: String,
        val nameResId: Int,
        val importance: Int,
        val vibrationEnabled: Boolean,
        val badgeEnabled: Boolean,
        val visibility: Int
){
    /** 進捗通知の通知チャンネル. */
    PROGRESS(
            channelId = "100_progress",
            nameResId = R.string.notification_channel_name_progress,
            importance = NotificationManager.IMPORTANCE_LOW,
            vibrationEnabled = false,
            badgeEnabled = false,
            visibility = Notification.VISIBILITY_SECRET
    ),
    /** 状態通知の通知チャンネル. */
    STATUS(
            channelId = "110_status",
            nameResId = R.string.notification_channel_name_status,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
            vibrationEnabled = true,
            badgeEnabled = true,
            visibility = Notification.VISIBILITY_PUBLIC
    ),
    /** お知らせ通知の通知チャンネル. */
    NOTICE(
            channelId = "120_notice",
            nameResId = R.string.notification_channel_name_notice,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
            vibrationEnabled = true,
            badgeEnabled = true,
            visibility = Notification.VISIBILITY_PUBLIC
    ),
    /**
     * vCardファイル復元のダウンロード完了通知の通知チャンネル.
     */
    RESTORE_VCF_DOWNLOAD_COMPLETE(
            channelId = "130_restore_vcf_download_complete",
            nameResId = R.string.notification_channel_name_restore_vcf_download_complete,
            importance = NotificationManager.IMPORTANCE_HIGH,
            vibrationEnabled = true,
            badgeEnabled = true,
            visibility = Notification.VISIBILITY_PUBLIC
    ),
    /** その他の通知の通知チャンネル. */
    OTHER(
            channelId = "999_other",
            nameResId = R.string.notification_channel_name_other,
            importance = NotificationManager.IMPORTANCE_LOW,
            vibrationEnabled = false,
            badgeEnabled = false,
            visibility = Notification.VISIBILITY_PUBLIC
    )
}
