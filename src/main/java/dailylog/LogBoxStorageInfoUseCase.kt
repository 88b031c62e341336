package dailylog

import app.boxinfo.CachingBoxInfoSource
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner

/**
 * Daily log of the user's box storage: used and limit in MB, unlimited and over-quota flags. A user
 * without the service is logged with "svc" false only.
 */
class LogBoxStorageInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val boxInfoSource: CachingBoxInfoSource
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_box_storage"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        // A BoxInfoException reaches the use case's error path, and nothing is tracked.
        val state = boxInfoSource.getAccountInfo()
        val statistic = Analytics.EventBuilder()
        statistic.putBoolean("svc", state.isServiceUser)
        if (state.isServiceUser) {
            statistic.putLong("used_mb", state.getUsed() / MB)
            statistic.putBoolean("unlmt", state.isUnlimited)
            if (!state.isUnlimited) {
                statistic.putLong("lmt_mb", state.getLimit() / MB)
            }
            statistic.putBoolean("over", state.isOverQuota)
        }
        useCaseLogger.track(this, statistic)
    }

    companion object {
        private const val MB = 1024L * 1024L
    }
}
