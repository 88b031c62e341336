/*
 * Schedules and runs a background update check through WorkManager. scheduleWorkRequest enqueues
 * one named periodic request every 24 hours that runs only while a network is connected, and KEEP
 * leaves an already enqueued request with the same name in place. Each run, doWork builds the use
 * case from ComponentFactory.createBackupTaskManagerAsync and passes it a Param of true and the
 * WORKER trigger. It also passes a callback that ignores every outcome, and it reports success
 * once execute returns.
 */
package jp.co.weltalin.android.ybackup.updatecheck.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.ComponentFactory
import app.executor.UseCase
import app.update2.Param
import app.update2.UpdateCheckState
import app.update2.UpdateCheckTrigger
import java.util.concurrent.TimeUnit

class UpdateNoticesWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    companion object {
        private const val WORK_NAME = "UpdateNoticesWorker"
        private const val INTERVAL_HOUR = 24L

        @JvmStatic
        fun scheduleWorkRequest(context: Context) {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val updateCheckRequest =
                    PeriodicWorkRequest.Builder(UpdateNoticesWorker::class.java, INTERVAL_HOUR, TimeUnit.HOURS)
                            .setConstraints(constraints)
                            .build()

            // An IllegalStateException from getInstance or the enqueue call is swallowed, so in
            // that case nothing is scheduled and the caller is not told.
            try {
                WorkManager.getInstance(context)
                        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, updateCheckRequest)
            } catch (_: IllegalStateException) {
            }
        }
    }

    override fun doWork(): ListenableWorker.Result {
        val updateCheckUseCase = ComponentFactory.createBackupTaskManagerAsync(applicationContext)
        updateCheckUseCase.execute(NoticeCallback(), Param(true, UpdateCheckTrigger.WORKER))
        // Success is returned whatever the callback later receives, so WorkManager never retries a
        // run because of the check's result.
        return ListenableWorker.Result.success()
    }

    /**
     * Results, completion and errors are all discarded here.
     */
    private class NoticeCallback : UseCase.Callback<UpdateCheckState> {
        override fun onResult(result: UpdateCheckState) {
            /* NOP */
        }

        override fun onComplete() {
            /* NOP */
        }

        override fun onError(throwable: Throwable) {
            /* NOP */
        }
    }
}
