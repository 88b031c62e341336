/*
 * Cancels report notification alarms for the given receiver class by cancelling a request for
 * every month index from 0 through 11, so whichever month the register use case chose is covered.
 * A missing Param is sent to onError and logged as an error. Otherwise start and complete events
 * bracket the loop, and the observer receives no callback.
 */
package app.usecase

import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.notification.ReportNotificationRequest
import app.clients.NotificationSystemInfo

class UnregisterAllReportNotificationsUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val notificationSystemInfo: NotificationSystemInfo) : UseCase<UnregisterAllReportNotificationsUseCase.Param, Void>(useCaseHandler) {

    override fun getName(): String {
        return "use_unregister_all_report_notifications"
    }

    override fun compute(observer: Callback<Void>?, param: Param?) {
        logStart()

        if (param == null) {
            val e = IllegalArgumentException("Param is null.")
            logError(e)
            observer?.onError(e)
            return
        }

        // 全ての月 (0〜11) の通知登録を解除する.
        for (i in 0..11) {
            // Each request is built from the month index and receiver in the same way the register
            // use case builds it from Calendar.MONTH, which is why the indices are zero-based.
            val request = ReportNotificationRequest(i, param.receiver)
            notificationSystemInfo.cancelAlarm(request)
        }
        logComplete()
    }

    private fun logComplete() {
        useCaseLogger.track(this, EventBuilder().apply { putString("act", "complete") })
    }

    private fun logError(error: Exception) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", "error")
            putString("errtag", error.javaClass.name)
            putString("errmsg", error.message)
        })
    }

    private fun logStart() {
        useCaseLogger.track(this, EventBuilder().apply { putString("act", "start") })
    }

    /**
     * UseCase に依存するパラメータをまとめた data class です.
     *
     * @property receiver この通知に対応する Receiver クラス
     */
    data class Param(val receiver: Class<*>)
}
