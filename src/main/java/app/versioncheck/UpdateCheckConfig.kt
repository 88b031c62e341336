/*
 * Read and write access to four stored update-check values (cached, noticed and checked times,
 * plus a noticed ID), each read taking a fallback default.
 */
package app.versioncheck

interface UpdateCheckConfig {
    fun getLastCachedTime(default: Long): Long
    fun getLastNoticedId(default: Long): Long
    fun getLastNoticedTime(default: Long): Long
    fun getLastCheckedTime(default: Long): Long

    fun setLastCachedTime(time: Long)
    fun setLastNoticedId(noticedId: Long)
    fun setLastNoticedTime(time: Long)
    fun setLastCheckedTime(time: Long)
}
