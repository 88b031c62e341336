/*
 * Chooses among a remote source, a local file source and an in-memory list, and exposes the result
 * as a single `UpdateCheckDataSource`. The choice depends on `forceRefresh` and on two stored
 * timestamps. The last cached time (set when the remote source downloads) expires after a day. The
 * last checked time (set here on each success) expires after an hour. `create` returns a single
 * shared instance, and `getUpdateNotices` is synchronized, so callers share `cachedNotices` one at
 * a time.
 */
package app.versioncheck

import app.clients.CustomLoggerClient
import app.result.BoxFailure
import app.result.BoxResult
import app.result.BoxSuccess
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice

class UpdateCheckRepository(
    private val updateCheckRemoteDataSource: UpdateCheckDataSource,
    private val updateCheckLocalDataSource: UpdateCheckDataSource,
    private val updateCheckConfig: UpdateCheckConfig,
    private val deviceDateTimeProvider: CustomLoggerClient
) : UpdateCheckDataSource {

    /**
     * The last successful result, kept for fast answers and as a final fallback when both sources
     * fail.
     */
    private var cachedNotices: List<UpdateNotice>? = null

    /**
     * If the local read fails, the full remote chain is tried instead, and the result is cached
     * here, so the caller does not cache it again.
     */
    private fun getUpdateNoticesFromLocal(forceRefresh: Boolean): BoxResult<List<UpdateNotice>> {
        var result = updateCheckLocalDataSource.getUpdateNotices(forceRefresh)
        if (result is BoxFailure) {
            result = getUpdateNoticesFromRemote(forceRefresh)
        }
        cacheResult(result)
        return result
    }

    // Falls back to the local file, then to the in-memory notices, when the remote request fails
    private fun getUpdateNoticesFromRemote(forceRefresh: Boolean): BoxResult<List<UpdateNotice>> {
        var result = updateCheckRemoteDataSource.getUpdateNotices(forceRefresh)
        if (result is BoxFailure) {
            var localResult: BoxResult<List<UpdateNotice>> = updateCheckLocalDataSource.getUpdateNotices(forceRefresh)
            if (localResult is BoxFailure) {
                // With no in-memory list either, the original remote failure is returned rather
                // than the local one.
                localResult = cachedNotices?.let { BoxResult.success(it) } ?: return result
            }
            result = localResult
        }
        return result
    }

    private fun isCachedTimeExpired(): Boolean {
        // A missing value reads as 0, so before any download the difference is the whole current
        // time, which counts as expired and forces a remote read.
        return (deviceDateTimeProvider.currentTimeMillis() - updateCheckConfig.getLastCachedTime(0)) > ONE_DAY_MILLS
    }

    private fun isCheckedTimeExpired(): Boolean {
        return (deviceDateTimeProvider.currentTimeMillis() - updateCheckConfig.getLastCheckedTime(0)) > ONE_HOUR_MILLS
    }

    /**
     * Failures leave both the in-memory list and the checked time untouched, so the next call
     * retries.
     */
    private fun cacheResult(result: BoxResult<List<UpdateNotice>>) {
        if (result is BoxSuccess) {
            cachedNotices = result.value
            updateCheckConfig.setLastCheckedTime(deviceDateTimeProvider.currentTimeMillis())
        }
    }

    @Synchronized
    override fun getUpdateNotices(forceRefresh: Boolean): BoxResult<List<UpdateNotice>> {
        // Example: not forced, a list in memory, last check 30 minutes ago, so the list is
        // returned. Two hours ago with a file cached 5 hours ago, the local file is read. With the
        // file cached 2 days ago, the remote is read.
        return (if (forceRefresh) {
            getUpdateNoticesFromRemote(forceRefresh).also {
                cacheResult(it)
            }
        } else if (cachedNotices == null || isCheckedTimeExpired()) {
            if (isCachedTimeExpired()) {
                getUpdateNoticesFromRemote(forceRefresh).also {
                    cacheResult(it)
                }
            } else {
                getUpdateNoticesFromLocal(forceRefresh)
            }
        } else {
            BoxResult.success(cachedNotices!!)
        })
    }

    companion object {
        @Volatile
        private var INSTANCE: UpdateCheckRepository? = null

        @JvmStatic
        fun create(
            updateCheckRemoteDataSource: UpdateCheckDataSource,
            updateCheckLocalDataSource: UpdateCheckDataSource,
            updateCheckConfig: UpdateCheckConfig,
            deviceDateTimeProvider: CustomLoggerClient
        ) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: run {
                UpdateCheckRepository(updateCheckRemoteDataSource, updateCheckLocalDataSource, updateCheckConfig, deviceDateTimeProvider).apply {
                    INSTANCE = this
                }
            }
        }

        private const val ONE_DAY_MILLS: Long = 24 * 60 * 60 * 1000
        private const val ONE_HOUR_MILLS: Long = 60 * 60 * 1000
    }
}
