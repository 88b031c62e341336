package app.backup

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.analytics.AnalyticsLogger
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker

class WorkBackupGuard(
    private val context: Context
) : BackupRunningGuard {

    private fun logError(context: Context, query: String, error: Exception) {
        AnalyticsLogger(context).logEventWithMap(
            "worker_backup_task",
            AnalyticsParams.factory.typedEventParams("error", query, error.javaClass.name, error.message)
        )
    }

    /**
     * Returns true only when a running backup was found and stopped (not as a user cancel, and to
     * start again once its criteria are met).
     */
    override fun cancelIfRunning(): Boolean {
        if (isRunning()) {
            BackupTaskWorker.stopBackup(context, false, true)
            return true
        }
        return false
    }

    override fun isRunning(): Boolean {
        return try {
            // get() blocks the calling thread until WorkManager answers.
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosByTag(BackupTaskWorker.WORK_TAG)
                .get()

            // A null list counts as not running. Only RUNNING counts, not ENQUEUED or BLOCKED.
            workInfos?.any { it.state == WorkInfo.State.RUNNING } == true
        } catch (e: Exception) {
            logError(context, "is_running", e)
            false
        }
    }

}
