package app.clients

import app.notification.ReportNotificationRequest

/**
 * Notification settings and report alarms of the device. ClientFactory.createSsoClient serves it
 * through AlarmSchedulerImpl.
 */
interface NotificationSystemInfo {
    fun isChannelAllowed(channelId: String): Boolean

    fun cancelAlarm(trigger: ReportNotificationRequest)

    fun scheduleAlarm(trigger: ReportNotificationRequest, triggerAtMillis: Long)

    fun isOreoOrLater(): Boolean

    fun areNotificationsEnabled(): Boolean
}
