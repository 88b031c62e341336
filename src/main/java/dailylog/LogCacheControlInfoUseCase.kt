package dailylog

import app.backup2.GlobalConfig
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import java.io.File

/**
 * Daily log of the app's cache: its size in KB, its file count, and when the cached box data was
 * last updated (0 when never).
 */
class LogCacheControlInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val cacheDir: File,
    private val config: GlobalConfig
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_cache_control"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val files = cacheDir.walkTopDown().filter { it.isFile }.toList()
        val statistic = Analytics.EventBuilder()
        statistic.putLong("size_kb", files.sumOf { it.length() } / 1024L)
        statistic.putInt("cnt", files.size)
        statistic.putLong("upd", config.getCacheUpdateTime())
        useCaseLogger.track(this, statistic)
    }
}
