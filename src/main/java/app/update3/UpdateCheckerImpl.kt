package app.update3

import app.clients.CustomLoggerClient
import app.versioncheck.UpdateCheckConfig
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice
import java.util.concurrent.TimeUnit

/**
 * Compares the notice with the id and time that UpdateNoticeDialogFragment stores when it shows a
 * notice. The interval of a notice is in hours.
 */
class UpdateCheckerImpl(
    private val deviceDateTimeProvider: CustomLoggerClient,
    private val updateCheckConfig: UpdateCheckConfig
) : UpdateChecker {

    override fun hasPassedNoticeInterval(notice: UpdateNotice): Boolean {
        // A notice other than the one last shown is always due.
        if (notice.id != updateCheckConfig.getLastNoticedId(NO_NOTICE_ID)) {
            return true
        }
        // A notice without an interval (-1) is shown only once.
        if (notice.interval < 0) {
            return false
        }
        val elapsed = deviceDateTimeProvider.currentTimeMillis() - updateCheckConfig.getLastNoticedTime(0)
        return elapsed >= TimeUnit.HOURS.toMillis(notice.interval)
    }

    companion object {
        private const val NO_NOTICE_ID = -1L
    }
}
