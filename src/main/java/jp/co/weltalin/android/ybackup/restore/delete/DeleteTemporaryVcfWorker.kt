/*
 * Schedules a one-time WorkManager job that runs the temporary-Vcf delete use case through
 * TemporaryVcfDeleter 30 minutes after it is requested, and can cancel that job. runDelayed and
 * cancel find the job by the same unique name. When WorkManager is not initialized, both log an
 * analytics error event and return without throwing. doWork logs start and completion events
 * tagged with the work id and always reports success, whatever the delete outcome.
 */
package jp.co.weltalin.android.ybackup.restore.delete

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.analytics.AnalyticsLogger
import app.core.ComponentFactory
import java.util.concurrent.TimeUnit

class DeleteTemporaryVcfWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    companion object {
        /**
         * Unique work name shared by runDelayed and cancel, so cancel reaches only the job that
         * runDelayed enqueued.
         */
        private const val WORK_NAME = "DeleteTemporaryVcfWorker"
        private const val INITIAL_DELAY_MINUTES = 30L

        @JvmStatic
        fun runDelayed(context: Context) {
            val workRequest = OneTimeWorkRequest.Builder(DeleteTemporaryVcfWorker::class.java)
                .setInitialDelay(INITIAL_DELAY_MINUTES, TimeUnit.MINUTES)
                .build()

            try {
                // REPLACE drops any pending request with this name, so each call restarts the
                // 30-minute delay from now. For example, calls at minute 0 and minute 20 give a
                // single run at minute 50.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
            } catch (e: IllegalStateException) {
                // WorkManager.getInstance(context) throws IllegalStateException
                // without Application onCreate is called
                logError(context, "error", "run_delayed", e)
                return
            }
        }

        @JvmStatic
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context)
                    .cancelUniqueWork(WORK_NAME)
            } catch (e: IllegalStateException) {
                // throws IllegalStateException without Application onCreate is called.
                logError(context, "error", "cancel", e)
                return
            }
        }

        /**
         * The action becomes "act" and fields becomes "typ". The exception class name and message
         * fill errtag and errmsg, and extra stays empty.
         */
        private fun logError(
            context: Context,
            action: String,
            fields: String,
            e: Exception
        ) {
            AnalyticsLogger(context).logEventWithMap(
                "worker_delete_temporary_vcf", DeleteEventLogger.buildParams(
                    action,
                    fields,
                    null, e.javaClass.name, e.message)
            )
        }
    }

    /**
     * Built on first use from the worker's application context and reused for the start and
     * complete events of one run.
     */
    private val customLoggerClient by lazy {
        AnalyticsLogger(applicationContext)
    }

    private fun sendWorkerEventLog(
        action: String,
        fields: String,
        result: String? = null
    ) {
        // The work id ties the start and complete events of one run together, for example
        // "id=<uuid>" and then "id=<uuid>,result=success".
        val extra = if (result != null) {
            "id=$id,result=$result"
        } else {
            "id=$id"
        }

        customLoggerClient.logEventWithMap(
            "worker_delete_temporary_vcf",
            DeleteEventLogger.buildParams(
                action = action,
                type = fields,
                extra = extra
            )
        )
    }

    override fun doWork(): Result {
        sendWorkerEventLog(action = "start", fields = "do_work")
        val deleteTemporaryVcf = ComponentFactory.createDeleteTemporaryVcfUseCase(applicationContext)

        // The delete observer ignores results and errors, so nothing from the deletion reaches the
        // lines after this call.
        TemporaryVcfDeleter(deleteTemporaryVcf).runDelete()

        sendWorkerEventLog(action = "complete", fields = "do_work", result = "success")
        return Result.success()
    }
}
