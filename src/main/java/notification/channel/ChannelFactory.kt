/*
 * Turns a ChannelType entry into an Android NotificationChannel. The id, importance and
 * lock-screen visibility come from the entry, the name is resolved from its string resource, and
 * vibration and badge follow its flags. Sound and lights are switched off for every type. The
 * channel is only built here; NotificationChannels registers it with the NotificationManager.
 */
package notification.channel

import android.app.NotificationChannel
import android.content.Context

/**
 * 通知チャンネルを生成する.
 */
object ChannelFactory {
    /**
     * セットアップ時に呼び出される
     */
    fun create(context: Context, channel: ChannelType): NotificationChannel =
            createChannel(context, channel)

    /**
     * チャンネルの生成
     */
    private fun createChannel(context: Context, channel: ChannelType): NotificationChannel {
        // create NotificationChannel
        val notificationChannel = NotificationChannel(
                channel.channelId,
                context.getString(channel.nameResId),
                channel.importance
        )

        // set vibrationAndSounds
        notificationChannel.setSound(null,null)
        notificationChannel.enableVibration(channel.vibrationEnabled)

        // set showBadge
        notificationChannel.setShowBadge(channel.badgeEnabled)

        // disable lights
        notificationChannel.enableLights(false)


        // set lockScreenVisibility
        @Suppress("WrongConstant")
        notificationChannel.lockscreenVisibility = channel.visibility

        return notificationChannel
    }
}
