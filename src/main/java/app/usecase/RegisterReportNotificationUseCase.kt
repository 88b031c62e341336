/*
 * Schedules one report notification alarm at a random time in the first week of next month.
 * compute checks in order that a Param was given, that the user is logged in, that reports are
 * enabled, and that images or videos are enabled; the first two failures go to onError and are
 * logged as errors, while the last two end with only a complete event. On success the alarm
 * request is keyed by the zero-based target month and the Param's receiver class, the same pair
 * the unregister use case rebuilds for months 0 to 11.
 */
package app.usecase

import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.model2.LoginStatus
import app.media.MediaCategory
import app.notification.ReportNotificationRequest
import app.repository.AccountRepository
import app.repository.UserSettingsRepository
import app.clients.CustomLoggerClient
import app.clients.NotificationSystemInfo
import java.util.Calendar
import kotlin.random.Random

/**
 * レポートの通知を翌月の日時に登録する UseCase.
 */
class RegisterReportNotificationUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val accountRepository: AccountRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val deviceDataTimeProvider: CustomLoggerClient,
    private val notificationSystemInfo: NotificationSystemInfo) : UseCase<RegisterReportNotificationUseCase.Param, Void>(useCaseHandler) {

    override fun getName(): String {
        return "use_register_report_notification"
    }

    override fun compute(observer: Callback<Void>?, param: Param?) {
        logStart()

        if (param == null) {
            val e = IllegalArgumentException("Param is null.")
            logError(e)
            observer?.onError(e)
            return
        }

        if (accountRepository.getLoginStatus() == LoginStatus.NOT_LOGIN) {
            val e = IllegalStateException("User is not logged in.")
            logError(e)
            observer?.onError(e)
            return
        }

        // With reports turned off, nothing is scheduled and the complete event records ntf_set as
        // false with no time.
        if (!userSettingsRepository.isReportEnabled()) {
            logComplete(null, false)
            return
        }

        // Here ntf_set is logged as true because reports are enabled, but no alarm is set and no
        // time is logged.
        if (!userSettingsRepository.isEnabledFor(MediaCategory.IMAGE) && !userSettingsRepository.isEnabledFor(MediaCategory.VIDEO)) {
            logComplete(null, true)
            return
        }

        // 翌月の 1〜7 日からランダムに日を選択し、さらに 10〜19 時台からランダムに時刻を選択する.
        val currentTime = deviceDataTimeProvider.currentTimeMillis()
        val reportNotificationTime = createReportTime(currentTime)
        // Calendar.MONTH is zero-based, so a run in December targets January of the following year
        // and the request carries month 0.
        val notificationRequest = ReportNotificationRequest(reportNotificationTime.get(Calendar.MONTH), param.receiver)
        notificationSystemInfo.scheduleAlarm(notificationRequest, reportNotificationTime.timeInMillis)
        logComplete(reportNotificationTime, true)
    }

    /**
     * レポートを配信する時間を生成します.
     *
     * 翌月の 1〜7 日のいずれかの日の、10〜19 時台のいずれかで生成します.
     *
     * @param currentTime 基準となる現在時刻
     * @return 通知日時
     */
    private fun createReportTime(currentTime: Long): Calendar {
        // Only year and month are kept from the date shifted by one month, so a day such as the
        // 31st being clamped in a shorter month does not matter, and Calendar.add carries the year
        // over. The nextInt upper bounds are exclusive, giving day 1 to 7, hour 10 to 19 and
        // minute 0 to 59. set does not clear MILLISECOND, so the returned time keeps the
        // millisecond field from the moment getInstance was called.
        val today = Calendar.getInstance().apply { timeInMillis = currentTime }
        today.add(Calendar.MONTH, 1)
        val y = today.get(Calendar.YEAR)
        val m = today.get(Calendar.MONTH)
        val d = Random.nextInt(1, 8)
        val hh = Random.nextInt(10, 20)
        val ii = Random.nextInt(60)
        return Calendar.getInstance().apply { set(y, m, d, hh, ii, 0) }
    }

    /**
     * オペレーションの処理結果をログ出力します.
     *
     * @param reportTime レポートの配信予定日時.オペレーションを実行しなかった場合は null を指定してください
     * @param isScheduled レポート通知の設定が有効かどうか
     */
    private fun logComplete(reportTime: Calendar?, isScheduled: Boolean) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", "complete")
            if (reportTime != null) {
                putInt("rpt_y", reportTime.get(Calendar.YEAR))
                // The month is logged one-based, for example January as 1, unlike the zero-based
                // month given to ReportNotificationRequest.
                putInt("rpt_m", reportTime.get(Calendar.MONTH) + 1)
                putInt("rpt_d", reportTime.get(Calendar.DAY_OF_MONTH))
                putInt("rpt_h", reportTime.get(Calendar.HOUR_OF_DAY))
                putInt("rpt_i", reportTime.get(Calendar.MINUTE))
            }
            putBoolean("ntf_set", isScheduled)
        })
    }

    /**
     * UseCase 実行したエラーを出力します.
     *
     * @param error 発生した例外
     */
    private fun logError(error: Exception) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", "error")
            putString("errtag", error.javaClass.name)
            putString("errmsg", error.message)
        })
    }

    /**
     * UseCase 実行の開始をログ出力します.
     */
    private fun logStart() {
        useCaseLogger.track(this, EventBuilder().apply { putString("act", "start") })
    }

    /**
     * UseCase に依存するパラメータをまとめた data class です.
     *
     * @property receiver この通知に対応する Receiver クラス
     */
    data class Param(val receiver: Class<*>)

    companion object {
    }
}
