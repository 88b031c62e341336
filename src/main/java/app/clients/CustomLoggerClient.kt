package app.clients

import app.model2.UnixtimePeriod

/**
 * Device clock as the use cases and the update check read it; an interface so tests can fix the
 * time.
 */
interface CustomLoggerClient {
    /**
     * Current device time in milliseconds since the epoch.
     */
    fun currentTimeMillis(): Long

    /**
     * The calendar month before the one holding currentTime, in the default time zone: from its
     * first millisecond to its last.
     */
    fun getUnixtimePeriod(currentTime: Long): UnixtimePeriod
}
