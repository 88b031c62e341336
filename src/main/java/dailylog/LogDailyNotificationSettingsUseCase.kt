package dailylog

import app.clients.NotificationSystemInfo
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import notification.channel.ChannelType

/**
 * Daily log of the notification settings: the app-wide switch and, per channel, whether the
 * channel is allowed (keyed by its channel id).
 */
class LogDailyNotificationSettingsUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val notificationSystemInfo: NotificationSystemInfo
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_notification"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val statistic = Analytics.EventBuilder()
        statistic.putBoolean("app", notificationSystemInfo.areNotificationsEnabled())
        ChannelType.values().forEach {
            statistic.putBoolean(it.channelId, notificationSystemInfo.isChannelAllowed(it.channelId))
        }
        useCaseLogger.track(this, statistic)
    }
}
