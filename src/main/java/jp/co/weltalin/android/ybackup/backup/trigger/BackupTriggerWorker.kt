/*
 * Schedules and handles backup triggers through WorkManager. The worker is both the job that runs
 * and the TriggerScheduler it hands to LoginAwareTrigger. schedule() enqueues one unique run with
 * work type "schedule". doWork reads the work type and asks LoginAwareTrigger to act, which calls
 * back into this worker only when login is confirmed. The "schedule" path enqueues two periodic
 * requests that rerun this worker with the Wi-Fi or time-elapsed work type, and those runs start
 * BackupTaskWorker.
 */
package jp.co.weltalin.android.ybackup.backup.trigger

import app.analytics.AnalyticsLogger
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.core.ComponentFactory
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker
import java.util.concurrent.TimeUnit

class BackupTriggerWorker(
  context: Context,
  workerParameters: WorkerParameters
) : Worker(context, workerParameters), TriggerScheduler {

  /**
   * The logger is created on first use and reused for every event this worker instance logs.
   */
  private val customLoggerClient: AnalyticsLogger by lazy {
    AnalyticsLogger(applicationContext)
  }

  private fun sendWorkerEventLog(event: String, type: String, work_type: String, result: String? = null) {
    // For example, work_type "schedule" with result "success" gives
    // "work_type=schedule,result=success"; with no result, only the work_type pair is sent.
    val params = if (result != null) {
      "work_type=$work_type,result=$result"
    } else {
      "work_type=$work_type"
    }
    val trackingParams = TrackingParams.buildParams(event, type, params)
    customLoggerClient.logEventWithMap("worker_backup_trigger", trackingParams)
  }

  override fun doWork(): Result {
    // A missing work type falls back to a label that matches no branch below, so that run only
    // logs start and complete.
    val argument = inputData.getString(ARGUMENT_WORK_TYPE) ?: "unknown_work_type"
    sendWorkerEventLog("start", "do_work", argument)
    val loginAwareTrigger = LoginAwareTrigger(
      backupTriggerWorker = this@BackupTriggerWorker,
      isLoginStatusValidOrExpired = ComponentFactory.createLoginStatusChecker(applicationContext)
    )
    when (argument) {
      ARGUMENT_SCHEDULE -> loginAwareTrigger.scheduleTriggers()
      ARGUMENT_START_BACKUP_BY_WIFI_TRIGGER -> loginAwareTrigger.startWifiBackup()
      ARGUMENT_START_BACKUP_BY_TIME_ELAPSED -> loginAwareTrigger.startTimeElapsedBackup()
    }
    // This is logged once the dispatch call returns. Every run reports success, so WorkManager
    // does not retry it.
    sendWorkerEventLog("complete", "do_work", argument, "success")
    return Result.success()
  }

  override fun scheduleWifiTrigger() {
    val context = applicationContext
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.UNMETERED)
      .build()
    // The request runs once per 20-hour period, within the last hour of it, and only on an
    // unmetered network. KEEP leaves an already enqueued request with the same unique name in
    // place.
    val request = PeriodicWorkRequestBuilder<BackupTriggerWorker>(
      WIFI_TRIGGER_INTERVAL,
      TimeUnit.HOURS,
      WIFI_TRIGGER_FLEX_INTERVAL,
      TimeUnit.HOURS
    ).addTag(
      WORK_TAG
    ).setConstraints(
      constraints
    ).setInputData(
      workDataOf(ARGUMENT_WORK_TYPE to ARGUMENT_START_BACKUP_BY_WIFI_TRIGGER)
    ).build()
    // An IllegalStateException from WorkManager is logged instead of propagated, so that failure
    // does not reach the caller.
    try {
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WORK_NAME_WIFI_TRIGGER,
        ExistingPeriodicWorkPolicy.KEEP,
        request
      )
    } catch (e: IllegalStateException) {
      logErrorEvent(context, "schedule_wifi_trigger_error", "do_work", e)
    }
  }

  override fun scheduleTimeElapsedTrigger() {
    val context = applicationContext
    // The request runs once per 6-hour period, within its last 2 hours, with no network
    // constraint; KEEP again keeps any existing request.
    val request = PeriodicWorkRequestBuilder<BackupTriggerWorker>(
      TIME_ELAPSED_TRIGGER_INTERVAL,
      TimeUnit.HOURS,
      TIME_ELAPSED_TRIGGER_FLEX_INTERVAL,
      TimeUnit.HOURS
    ).addTag(
      WORK_TAG
    ).setInputData(
      workDataOf(ARGUMENT_WORK_TYPE to ARGUMENT_START_BACKUP_BY_TIME_ELAPSED)
    ).build()
    try {
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WORK_NAME_TIME_ELAPSED_TRIGGER,
        ExistingPeriodicWorkPolicy.KEEP,
        request
      )
    } catch (e: IllegalStateException) {
      logErrorEvent(context, "schedule_time_elapsed_trigger_error", "do_work", e)
    }
  }

  override fun startBackupByWifiTrigger() {
    val context = applicationContext
    // Only the Wi-Fi path records a "rcv_user_trigger" event before starting the backup.
    val loggerClient = AnalyticsLogger(context)
    val params = TrackingParams.wifiParams()
    loggerClient.logEventWithData("rcv_user_trigger", params)
    BackupTaskWorker.startBackupByWifiConnected(context)
  }

  override fun startBackupByTimeElapsedTrigger() {
    BackupTaskWorker.startBackupByTimeElapsed(applicationContext)
  }

  companion object {
    private const val WORK_TAG = "BackupTriggerWorker"

    private const val ARGUMENT_WORK_TYPE = "work_type"

    private const val ARGUMENT_SCHEDULE = "schedule"
    private const val ARGUMENT_START_BACKUP_BY_WIFI_TRIGGER = "start_backup_by_wifi_trigger"
    private const val ARGUMENT_START_BACKUP_BY_TIME_ELAPSED = "start_backup_by_time_elapsed"

    private const val WORK_NAME_SCHEDULE = "BackupTriggerWorkerSchedule"
    private const val WORK_NAME_OLD_SCHEDULE = "BackupTriggerWorker"
    private const val WORK_NAME_WIFI_TRIGGER = "BackupTriggerWorkerWifiTrigger"
    private const val WORK_NAME_TIME_ELAPSED_TRIGGER = "BackupTriggerWorkerTimeElapsedTrigger"

    @JvmStatic
    fun schedule(context: Context) {
      // Unlike the periodic requests, this one is not given WORK_TAG. It is unique under
      // WORK_NAME_SCHEDULE with KEEP, so calling schedule again while a run is pending adds
      // nothing.
      val request = OneTimeWorkRequestBuilder<BackupTriggerWorker>().setInputData(
        workDataOf(ARGUMENT_WORK_TYPE to ARGUMENT_SCHEDULE)
      ).build()
      try {
        WorkManager.getInstance(context).enqueueUniqueWork(
          WORK_NAME_SCHEDULE,
          ExistingWorkPolicy.KEEP,
          request
        )
      } catch (e: IllegalStateException) {
        logErrorEvent(context, "error", "schedule", e)
      }
    }

    @JvmStatic
    fun cancelSchedule(context: Context) {
      try {
        // Cancels every request tagged WORK_TAG, which in this class means the Wi-Fi and
        // time-elapsed periodic requests.
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
      } catch (e: IllegalStateException) {
        logErrorEvent(context, "error", "cancel_schedule", e)
      }
    }

    @JvmStatic
    fun cancelOldSchedule(context: Context) {
      try {
        // Cancels only unique work named WORK_NAME_OLD_SCHEDULE, a different name from the one
        // schedule() uses.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_OLD_SCHEDULE)
      } catch (e: IllegalStateException) {
        logErrorEvent(context, "error", "cancel_old_schedule", e)
      }
    }

    private fun logErrorEvent(context: Context, event: String, type: String, e: Exception) {
      val loggerClient = AnalyticsLogger(context)
      // The event carries the exception's class name and its message, which may be null.
      val params = TrackingParams.buildParamsWithError(event, type, e.javaClass.name, e.message)
      loggerClient.logEventWithMap("worker_backup_trigger", params)
    }

    /**
     * Interval and flex values are in hours, since the builders pass TimeUnit.HOURS.
     */
    private const val TIME_ELAPSED_TRIGGER_INTERVAL = 6L
    private const val TIME_ELAPSED_TRIGGER_FLEX_INTERVAL = 2L

    private const val WIFI_TRIGGER_INTERVAL = 20L
    private const val WIFI_TRIGGER_FLEX_INTERVAL = 1L
  }
}
