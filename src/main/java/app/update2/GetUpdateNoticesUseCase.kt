/*
 * Fetches update notices, asks UpdateTargetMatcher for a matching notice, and asks UpdateChecker
 * whether that notice's interval has passed. It then reports exactly one UpdateCheckState or
 * UpdateCheckError to the callback. A start event is logged before the fetch, and a complete or
 * error event after the callback, each tagged with the trigger label.
 */
package app.update2

import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.result.BoxFailure
import app.result.BoxSuccess
import app.update.UpdateTargetMatcher
import app.update3.UpdateChecker
import app.versioncheck.UpdateCheckDataSource
import org.json.JSONException
import java.io.IOException
import java.text.ParseException

class GetUpdateNoticesUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val updateCheckRepository: UpdateCheckDataSource,
    private val versionCheckManager: UpdateTargetMatcher,
    private val updateNoticeDomainService: UpdateChecker
) : UseCase<Param, UpdateCheckState>(useCaseHandler) {

    companion object

    /**
     * act and trigger are always sent; result, errtag and errmsg are added only when they are
     * non-null and non-empty.
     */
    private fun logEvent(
      act: String,
      trigger: UpdateCheckTrigger,
      result: String? = null,
      errTag: String? = null,
      errMsg: String? = null
    ) {
        useCaseLogger.track(this, Analytics.EventBuilder().apply {
            putString("act", act)
            if (!result.isNullOrEmpty()) putString("result", result)
            if (!errTag.isNullOrEmpty()) putString("errtag", errTag)
            if (!errMsg.isNullOrEmpty()) putString("errmsg", errMsg)
            putString("trigger", trigger.getLabel())
        })
    }

    override fun getName(): String {
        return "use_get_update_notices"
    }

    override fun compute(
        observer: Callback<UpdateCheckState>,
        requestParam: Param
    ) {
        val trigger = requestParam.trigger
        logEvent("start", trigger)

        // 更新案内を取得する
        val getResponse = updateCheckRepository.getUpdateNotices(requestParam.forceRefresh)

        when (getResponse) {
            is BoxSuccess -> {
                // 更新対象の更新案内を抽出する
                val targetUpdateNotice = versionCheckManager.findMatchingNotice(getResponse.value)
                // When no notice matches, the result is NoTargetUpdateNotice and the interval
                // check is skipped.
                if (targetUpdateNotice == null) {
                    // onResult is called before logEvent, so an exception thrown from the callback
                    // would skip the complete log.
                    observer.onResult(UpdateCheckState.NoTargetUpdateNotice)
                    logEvent("complete", trigger, result = "no_target_update_notice")
                    return
                }

                // チェック間隔が経過した場合に案内ダイアログを表示する
                if (updateNoticeDomainService.hasPassedNoticeInterval(targetUpdateNotice)) {
                    observer.onResult(UpdateCheckState.ShouldShowDialog(targetUpdateNotice))
                    logEvent("complete", trigger, result = "should_show_dialog")
                    return
                }

                // A matching notice whose interval has not yet passed gives no dialog.
                observer.onResult(UpdateCheckState.NotPassedIntervalNotice)
                logEvent("complete", trigger, result = "not_passed_notice_interval")
            }

            is BoxFailure -> {
                // 不測の事態時にはエラーコールバックを呼び出す
                val error = getResponse.error
                // Errors are sorted by type: IOException becomes Network, JSONException or
                // ParseException becomes Parse, and anything else becomes Unexpected, each
                // wrapping the original.
                when (error) {
                    is IOException -> {
                        observer.onError(UpdateCheckError.Network(error))
                    }

                    is JSONException, is ParseException -> {
                        observer.onError(UpdateCheckError.Parse(error))
                    }

                    else -> {
                        observer.onError(UpdateCheckError.Unexpected(error))
                    }
                }
                // errtag is the full name of the original exception's class, for example
                // java.net.SocketTimeoutException, not the wrapper type passed to onError.
                logEvent(
                    "error", trigger,
                    errTag = error::class.java.name,
                    errMsg = error.message
                )
            }
        }
    }
}
