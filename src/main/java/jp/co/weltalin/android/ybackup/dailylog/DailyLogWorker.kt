/*
 * Runs a reporting job under WorkManager: each run builds a DailyLogReporter from objects obtained
 * from ComponentFactory and calls report() on it. The companion enqueues the worker either as a
 * unique periodic request repeating daily while a network is connected, or as a one-off run. Both
 * entry points swallow IllegalStateException, so a call made before WorkManager is ready enqueues
 * nothing and raises no error.
 */
package jp.co.weltalin.android.ybackup.dailylog

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.ComponentFactory
import dailylog.DailyLogReporter
import java.util.concurrent.TimeUnit

class DailyLogWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    /**
     * Requests every collaborator from ComponentFactory on each run, passing the application
     * context.
     */
    override fun doWork(): Result {
        val backupSettingsUseCase = ComponentFactory.createRestoreJobScheduler(applicationContext)
        val localSettingsInfo = ComponentFactory.provideLogLocalSettingsInfo(applicationContext)
        val localStorageInfo = ComponentFactory.provideLogLocalStorageInfo(applicationContext)
        val boxStorageInfo = ComponentFactory.provideLogBoxStorageInfo(applicationContext)
        val cacheControlInfo = ComponentFactory.provideLogCacheControlInfo(applicationContext)
        val tookPhotoUseCase = ComponentFactory.createTookPhotoUseCase(applicationContext)
        val dailyLogPermissionsInfo = ComponentFactory.provideLogDailyPermissionsInfo(applicationContext)
        val logDailyNotificationInfo = ComponentFactory.provideLogDailyNotificationSettings(applicationContext)

        val factory = DailyLogReporter(
            backupSettingsUseCase,
            localSettingsInfo,
            localStorageInfo,
            boxStorageInfo,
            cacheControlInfo,
            tookPhotoUseCase,
            dailyLogPermissionsInfo,
            logDailyNotificationInfo
        )
        factory.report()
        // Success is returned whenever report() returns, so WorkManager does not retry the run; an
        // exception from report() propagates out of doWork instead.
        return Result.success()
    }

    companion object {

        /**
         * Unique name tying repeated scheduleWorkRequest calls to a single periodic schedule.
         */
        private const val WORK_NAME = "DailyLogWorker"

        @JvmStatic
        fun scheduleWorkRequest(context: Context) {
            val constraintsBuilder = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
            val saveRequest = PeriodicWorkRequest.Builder(
                DailyLogWorker::class.java, 1, TimeUnit.DAYS
            ).setConstraints(constraintsBuilder.build())
            try {
                // KEEP leaves an already enqueued periodic job with this name untouched, so
                // repeated calls do not restart the one-day period.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, saveRequest.build()
                )
            } catch (e: IllegalStateException) {
                // WorkManager#getInstance is too early to be initialized
            }
        }

        @JvmStatic
        fun startWork(context: Context) {
            // Not unique and unconstrained: each call adds another run, separate from the periodic
            // schedule.
            val saveRequest = OneTimeWorkRequest.Builder(DailyLogWorker::class.java)
            try {
                WorkManager.getInstance(context).enqueue(saveRequest.build())
            } catch (e: IllegalStateException) {
                // WorkManager#getInstance is too early to be initialized
            }
        }
    }
}
