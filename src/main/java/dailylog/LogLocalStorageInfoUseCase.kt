package dailylog

import android.os.StatFs
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import java.io.File

/**
 * Daily log of the device storage that holds the given folder: total and free space in MB.
 */
class LogLocalStorageInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val storageDir: File
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_local_storage"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val stat = StatFs(storageDir.path)
        val statistic = Analytics.EventBuilder()
        statistic.putLong("total_mb", stat.totalBytes / MB)
        statistic.putLong("free_mb", stat.availableBytes / MB)
        useCaseLogger.track(this, statistic)
    }

    companion object {
        private const val MB = 1024L * 1024L
    }
}
