package app.notification

/**
 * One monthly report alarm: the 0-based Calendar month it fires in and the receiver it wakes. The
 * month is the request code, so each month keeps its own PendingIntent and can be cancelled alone.
 */
class ReportNotificationRequest(
    val month: Int,
    private val receiver: Class<*>
) {
    val requestCode: Int
        get() = month

    fun getReceiverClassObject(): Class<*> = receiver
}
