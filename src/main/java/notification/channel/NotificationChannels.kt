/*
 * Registers every ChannelType whose id the NotificationManager does not know yet, building each
 * missing channel through ChannelFactory. It also builds Intents for RoutingActivity that carry a
 * notification id. Channels already registered are skipped, so calling createChannels again only
 * adds new types. If the system service is not a NotificationManager, nothing is created.
 */
package notification.channel

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import jp.co.weltalin.android.ybackup.notification.RoutingActivity

/**
 * アプリの通知チャンネルの宣言.
 */
object NotificationChannels {

    /**
     * 未作成の通知チャンネルを作成する.
     */
    @JvmStatic
    fun createChannels(context: Context) {
        // check NotificationManager
        val notificationManager =
                context.getSystemService(
                        Context.NOTIFICATION_SERVICE
                ) as? NotificationManager ?: return

        // find notificationChannel that has not been created
        ChannelType.values().let {
            // Keeps only types for which getNotificationChannel returns null; once all five are
            // registered, the list is empty and no channel is created.
            it.filterTo(mutableListOf()) { channel ->
                notificationManager.getNotificationChannel(
                        channel.channelId
                ) == null
            }
        }.forEach {
            // 通知チャンネルを設定
            notificationManager.createNotificationChannel(
                    ChannelFactory.create(
                            context,
                            it
                    )
            )
        }
    }
    /**
     * 通知IDを付与したルーティング用の[Intent]を作成する.
     */
    @JvmStatic
    fun createRoutingIntent(context: Context, notificationId: Int) =
        Intent(context, RoutingActivity::class.java).apply {
            // The id is stored under this fixed extra key, so whatever reads it back must use the
            // same string.
            putExtra(
                    "jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID",
                    notificationId
            )
        }
}
