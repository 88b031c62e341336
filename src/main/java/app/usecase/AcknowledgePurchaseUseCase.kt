/*
 * Hands a purchase's receipt JSON and signature to the box info source's createItem and passes the
 * outcome to the observer, either the Int value on success or the error on failure. Each run logs
 * a start event, then a complete or error event through the analytics tracker under the "act",
 * "errtag" and "errmsg" keys. When the observer is null the result is dropped but the events are
 * still logged.
 */
package app.usecase

import app.result.BoxFailure
import app.result.BoxSuccess
import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.model2.AcknowledgePurchaseParams
import app.boxinfo.BoxInfoSource

class AcknowledgePurchaseUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val boxInfoRepository: BoxInfoSource) : UseCase<AcknowledgePurchaseParams, Int>(useCaseHandler) {

    override fun getName(): String {
        return "use_acknowledge_purchase"
    }

    override fun compute(observer: Callback<Int>?, requestValues: AcknowledgePurchaseParams) {
        logEvent(act = "start")

        val response = boxInfoRepository.createItem(requestValues.receiptJson, requestValues.signature)
        // A response that is neither BoxSuccess nor BoxFailure produces no callback and no event
        // after "start".
        if (response is BoxSuccess) {
            observer?.onResult(response.value)
            logEvent(act = "complete")
        } else if (response is BoxFailure) {
            observer?.onError(response.error)
            logEvent(
                act = "error",
                errTag = response.error.javaClass.name,
                errMsg = response.error.message
            )
        }
    }

    /**
     * Null or empty error details are left out of the event rather than logged as blank values.
     */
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
