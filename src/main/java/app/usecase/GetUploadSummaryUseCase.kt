/*
 * Finds the number of uploaded items and their total size for a period that starts at a point
 * derived from the current device time. The time provider first turns the current millis into a
 * start unix time, the repository builds the UploadSummary from that start, and the observer
 * receives either the summary or an error. Logging follows a start then complete or error pattern,
 * but the complete event records the count as "cnt" and the size as "size".
 */
package app.usecase

import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import v4.UploadSummary
import app.repository.BackupItemRepository
import app.clients.CustomLoggerClient

/**
 * 現在日時から求めた期間の件数とその総ファイルサイズを表す UploadSummary を取得します.
 */
class GetUploadSummaryUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val deviceDateTimeProvider: CustomLoggerClient,
    private val backupItemRepository: BackupItemRepository) : UseCase<Void, UploadSummary>(useCaseHandler) {

    override fun getName(): String {
        return "use_get_upload_summary"
    }

    override fun compute(observer: Callback<UploadSummary>, v: Void?) {
        logEvent(act = "start")

        val currentTime = deviceDateTimeProvider.currentTimeMillis()
        val startUnixTime = deviceDateTimeProvider.getUnixtimePeriod(currentTime)
        val summary = backupItemRepository.getUploadSummary(startUnixTime)
        // A null summary from the repository is converted into an Exception so that the caller
        // gets onError rather than no callback.
        if (summary == null) {
            val e = Exception("UploadSummary is null")
            observer.onError(e)
            logEvent(
                act = "error",
                errTag = e.javaClass.name,
                errMsg = e.message
            )
        } else {
            observer.onResult(summary)
            logUploadSummary(summary.count, summary.size)
        }
    }

    private fun logUploadSummary(count: Int, size: Long) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", "complete")
            putInt("cnt", count)
            putLong("size", size)
        })
    }

    private fun logEvent(act: String, errTag: String? = null, errMsg: String? = null) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", act)
            if (!errTag.isNullOrEmpty()) {
                putString("errtag", errTag)
            }
            if (!errMsg.isNullOrEmpty()) {
                putString("errmsg", errMsg)
            }
        })
    }

    companion object {
    }
}
