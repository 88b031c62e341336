package app.customlogger

import app.clients.CustomLoggerClient
import app.model2.UnixtimePeriod
import java.util.Calendar

/**
 * Reads the device clock.
 */
class CustomLoggerClientImpl : CustomLoggerClient {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    override fun getUnixtimePeriod(currentTime: Long): UnixtimePeriod {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // The first millisecond of this month ends the period; one month back starts it.
        val end = calendar.timeInMillis - 1
        calendar.add(Calendar.MONTH, -1)
        return UnixtimePeriod(calendar.timeInMillis, end)
    }
}
