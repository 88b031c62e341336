/*
 * Schedules and cancels exact alarms that fire a broadcast to a request's receiver class, and
 * reports whether notifications can be shown on a given channel. scheduleAlarm and cancelAlarm
 * both build their PendingIntent with createPendingIntent from the same receiver class and
 * requestCode, so a cancel matches the alarm scheduled for the same request. The channel check
 * depends on the Android version: on Oreo and later it also inspects the channel itself, and on
 * older versions it uses only the app-wide notification setting.
 */
package app.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationManagerCompat
import app.notification.ReportNotificationRequest
import app.clients.NotificationSystemInfo

class AlarmSchedulerImpl(
    context: Context
) : NotificationSystemInfo {

    /**
     * The application context is kept so that this object does not hold on to the context it was
     * given, which may be short-lived.
     */
    private val context: Context = context.applicationContext
    /**
     * The AlarmManager is looked up on the first alarm call and then reused.
     */
    private val alarmManagerLazy = lazy { this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    /**
     * Channels exist only from Oreo on, so isChannelEnabled is reached only on those versions.
     */
    override fun isChannelAllowed(channelId: String): Boolean {
        return if (isOreoOrLater()) {
            isChannelEnabled(channelId)
        } else areNotificationsEnabled()
    }

    override fun cancelAlarm(trigger: ReportNotificationRequest) {
        val pendingIntent = createPendingIntent(trigger)
        getAlarmManager().cancel(pendingIntent)
    }

    override fun scheduleAlarm(trigger: ReportNotificationRequest, triggerAtMillis: Long) {
        val pendingIntent = createPendingIntent(trigger)

        // Fires at the exact time even in idle mode. Because of ALARM_TYPE_RTC, triggerAtMillis is
        // wall-clock time.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            getAlarmManager(),
            ALARM_TYPE_RTC,
            triggerAtMillis,
            pendingIntent
        )
    }

    override fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    override fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun isChannelEnabled(channelId: String): Boolean {
        return if (areNotificationsEnabled()) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = notificationManager.getNotificationChannel(channelId)
            // A channel that was never created gives null, and so false. A channel the user set to
            // IMPORTANCE_NONE also gives false.
            notificationChannel != null && notificationChannel.importance > NotificationManager.IMPORTANCE_NONE
        } else false
    }

    private fun getAlarmManager(): AlarmManager {
        return alarmManagerLazy.value
    }

    private fun createPendingIntent(trigger: ReportNotificationRequest): PendingIntent {
        val intent = Intent(context, trigger.getReceiverClassObject())
        val pendingIntent = PendingIntent.getBroadcast(
            context, trigger.requestCode, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return pendingIntent
    }

    companion object {
        /**
         * Uses the same value as AlarmManager.RTC.
         */
        const val ALARM_TYPE_RTC = 1 // AlarmManager.RTC
    }
}
