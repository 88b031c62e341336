/*
 * Enqueues and runs a one-time WorkManager job for the setup update task supplied by
 * ComponentFactory. doWork logs a start event and runs the task with a callback that logs errors
 * and forces a config reset on completion. It then logs a completion event marked success and
 * returns success regardless of how the task ended. All events go to "worker_update" with
 * parameters built by UpdateEventLogFactory.
 */
package jp.co.weltalin.android.ybackup.setup.update

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.analytics.AnalyticsLogger
import app.core.ComponentFactory
import app.executor.UseCase
import jp.co.weltalin.android.ybackup.backup.resetconfig.ResetConfigReceiver
import jp.co.weltalin.android.ybackup.setup.update.UpdateEventLogger.UpdateEventLogFactory

class UpdateWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {
    companion object {
        const val WORK_NAME = "UpdateWorker"

        @JvmStatic
        fun start(context: Context): Boolean {
            // The request has no delay or constraints, so WorkManager may run it as soon as it is
            // enqueued.
            val workRequestBuilder = OneTimeWorkRequest.Builder(UpdateWorker::class.java)

            try {
                // KEEP leaves a pending or running job with this name in place, so repeated start
                // calls do not queue a second migration.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.KEEP,
                        workRequestBuilder.build()
                    )
            } catch (e: IllegalStateException) {
                // throws IllegalStateException without Application onCreate is called.
                logError(context, "start", e)
                // false tells the caller the job was not enqueued, and true means the enqueue call
                // did not throw.
                return false
            }
            return true
        }

        private fun logError(
            context: Context,
            action: String,
            e: Exception
        ) {
            // "error" becomes the act value and the caller's action becomes typ. The exception
            // class name and message fill errtag and errmsg.
            AnalyticsLogger(context).logEventWithMap(
                "worker_update", UpdateEventLogFactory.buildParams(
                    "error",
                    action,
                    null,e.javaClass.name, e.message
                )
            )
        }
    }

    private val customLoggerClient by lazy {
        AnalyticsLogger(applicationContext)
    }

    private fun sendWorkerEventLog(
        action: String,
        fields: String,
        result: String? = null,
        errorTag: String? = null,
        message: String? = null
    ) {
        // The work id links the start, error and complete events of one run, for example
        // "id=<uuid>,result=success".
        val extra = if (result != null) {
            "id=$id,result=$result"
        } else {
            "id=$id"
        }

        customLoggerClient.logEventWithMap(
            "worker_update",
            UpdateEventLogFactory.buildParams(
                action = action,
                type = fields,
                extra = extra,
                errorTag = errorTag,
                message = message
            )
        )
    }

    override fun doWork(): Result {
        sendWorkerEventLog(action = "start", fields = "do_work")

        val useCase = ComponentFactory.createSetupUpdateTask(applicationContext)

        useCase.execute(object : UseCase.Callback<Void?> {
            // The error is only logged here and does not change the Result that doWork returns.
            override fun onError(t: Throwable) {
                sendWorkerEventLog(
                    action = "error",
                    fields = "do_work",
                    errorTag = t.javaClass.name,
                    message = t.message
                )
            }

            override fun onComplete() {
                // reset when need config
                ResetConfigReceiver.forceResetConfig(applicationContext)
            }

            override fun onResult(result: Void?) {
                // do nothing
            }

        }, null)

        // Logged as success even if onError was called above.
        sendWorkerEventLog(action = "complete", fields = "do_work", result = "success")
        return Result.success()
    }
}
