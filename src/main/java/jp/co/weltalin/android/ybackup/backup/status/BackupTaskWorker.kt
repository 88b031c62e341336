/*
 * Runs the app's backup as a WorkManager job and turns its outcome into WorkManager Data and back.
 * The static starters in the companion enqueue a single unique one-time request that carries a
 * trigger type and two force flags. doWork promotes the worker to a foreground service and skips
 * the run when a restore is active. Otherwise it builds BackupTask.Params from the input and hands
 * them to a lazily created BackupStatusPresenter2, which calls back into this worker as its view
 * and its logger. Progress and the final result are flattened into Data under the public KEY_
 * constants, and convertDataToResult reverses that for code that observes the work.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.analytics.AnalyticsLogger
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.backup.BackupStatusPreferences
import app.backup.BackupTask
import app.backup.ServerLoadHelper
import notification.channel.ChannelType
import app.core.ComponentFactory
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.notification.RoutingActivity
import jp.co.weltalin.android.ybackup.restore.status.RestoreService
import app.media.MediaCategory
import app.notification.NotificationSender
import app.notification.UpdateTokensEventParams

/**
 * Acts as both the view and the log sender of its own presenter. The presenter's callbacks
 * therefore land in the overrides below and end up as WorkManager progress, notifications or
 * analytics events.
 */
class BackupTaskWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), BackupStatusView2, BackupStatusLogger {

    companion object {
        /**
         * Every enqueue uses this unique-work name. With the KEEP and REPLACE policies used here,
         * at most one backup request exists under it at a time. The policy passed to
         * enqueueBackupWork decides whether a new request is dropped or replaces the current one.
         */
        private const val WORK_NAME_ONE_TIME_WORK_REQUEST = "BackupTaskWorkerOneTimeWorkRequest"
        /**
         * Every request built in enqueueBackupWork carries this tag, and stopBackup cancels by it.
         */
        const val WORK_TAG = "BackupTaskWorker"

        /**
         * Fallback passed to CompleteCount.getCount in convertResultToData when a category has no
         * entry.
         */
        const val DEFAULT_DATA_COUNT = 0
        private const val DEFAULT_VALUE = 0

        /**
         * Used when the input Data lacks a trigger type, and by both force-backup starters.
         */
        private const val TRIGGER_TYPE_DEFAULT = "trigger_type_default"
        private const val TRIGGER_TYPE_APP_LAUNCH = "trigger_type_app_launch"
        // ex) 充電開始後、Wifi接続後、特定時刻経過後...etc
        private const val TRIGGER_TYPE_POWER_CONNECTED = "trigger_type_power_connected"
        private const val TRIGGER_TYPE_TIME_ELAPSED = "trigger_type_time_elapsed"
        private const val TRIGGER_TYPE_USER_START = "trigger_type_user_start"
        private const val TRIGGER_TYPE_WIFI = "trigger_type_wifi"
        // Params
        private const val ARGUMENT_TRIGGER_TYPE = "trigger_type"
        /**
         * Input keys written by enqueueBackupWork and read back in executeBackup and
         * sendWorkerEventLog. When they are absent, the two booleans read as false.
         */
        private const val ARGUMENT_IS_FORCE_BACKUP_ON_UPLOAD_LIMIT = "is_force_backup_on_upload_limit"
        private const val ARGUMENT_IS_FORCE_BACKUP_ON_SERVER_LOAD = "is_force_backup_on_server_load"
        // Result Status
        const val KEY_RESULT_CODE = "key_result_code"
        /**
         * Output keys for a Failure. parseResult treats a missing or zero error code, or a missing
         * error id, as malformed data.
         */
        const val KEY_ERROR_CODE = "key_error_code"
        const val KEY_ERROR_ID = "key_error_id"
        const val KEY_ERROR_MESSAGE = "key_error_message"
        // Result Data
        const val KEY_ALL_FILES_COUNT = "key_all_files_count"
        /**
         * Result keys filled by putTotalCountInData and convertResultToData and read by the parse
         * functions below. They are public, so code that observes the work's output can read them.
         */
        const val KEY_BACKED_UP_COUNT = "key_backed_up_count"
        const val KEY_COMPLETE_ADDRESSBOOK_COUNT = "key_complete_addressbook_count"
        const val KEY_COMPLETE_IMAGE_COUNT = "key_complete_image_count"
        const val KEY_COMPLETE_VIDEO_COUNT = "key_complete_video_count"
        const val KEY_BACKED_UP_ADDRESSBOOK_COUNT = "key_backed_up_addressbook_count"
        const val KEY_BACKED_UP_IMAGE_COUNT = "key_backed_up_image_count"
        const val KEY_BACKED_UP_VIDEO_COUNT = "key_backed_up_video_count"
        const val KEY_NON_BACKED_UP_ADDRESSBOOK_COUNT = "key_non_backed_up_addressbook_count"
        const val KEY_NON_BACKED_UP_IMAGE_COUNT = "key_non_backed_up_image_count"
        const val KEY_NON_BACKED_UP_VIDEO_COUNT = "key_non_backed_up_video_count"
        const val KEY_HAS_TOO_LARGE_FILES = "key_has_too_large_files"
        const val KEY_ERROR_ID_OF_ERROR_ITEM = "key_error_id_of_error_item"
        const val KEY_FILE_PATH_OF_ERROR_ITEM = "key_file_path_of_error_item"
        /**
         * Holds either a LimitReason code or a SkipReason code. Which enum interprets the integer
         * depends on KEY_RESULT_CODE.
         */
        const val KEY_FINISHED_STATE = "key_finished_state"
        const val KEY_IS_FORCE_BACKUP_ON_SERVER_LOAD = "key_is_force_backup_on_server_load"
        // Progress Status
        const val KEY_BACKUP_STEP = "key_backup_step"
        /**
         * Progress keys written by convertProgressToData. The step and the uploading target are
         * stored as enum names, not ordinals.
         */
        const val KEY_UPLOADING_BACKUP_TARGET = "key_uploading_backup_target"
        const val KEY_UPLOADING_CONTENT_URI = "key_uploading_content_uri"

        /**
         * Rebuilds the backed-up and non-backed-up pair for each category from the six
         * per-category keys. A missing key reads as 0, so Data with no counts gives three Count(0,
         * 0) entries instead of failing. The aggregate keys KEY_BACKED_UP_COUNT and
         * KEY_ALL_FILES_COUNT are not consulted here.
         */
        private fun parseTotalCount(data: Data): BackupTask.TotalCount {
            val items = mapOf(
                MediaCategory.ADDRESS_BOOK to BackupTask.Count(
                    data.getInt(KEY_BACKED_UP_ADDRESSBOOK_COUNT, 0),
                    data.getInt(KEY_NON_BACKED_UP_ADDRESSBOOK_COUNT, 0)
                ),
                MediaCategory.IMAGE to BackupTask.Count(
                    data.getInt(KEY_BACKED_UP_IMAGE_COUNT, 0),
                    data.getInt(KEY_NON_BACKED_UP_IMAGE_COUNT, 0)
                ),
                MediaCategory.VIDEO to BackupTask.Count(
                    data.getInt(KEY_BACKED_UP_VIDEO_COUNT, 0),
                    data.getInt(KEY_NON_BACKED_UP_VIDEO_COUNT, 0)
                )
            )
            return BackupTask.TotalCount(items)
        }

        /**
         * Missing keys read as DEFAULT_VALUE (0), so all three categories are always present in
         * the map.
         */
        private fun parseCompleteCounts(data: Data): BackupTask.CompleteCount {
            val map = mapOf(
                MediaCategory.ADDRESS_BOOK to data.getInt(KEY_COMPLETE_ADDRESSBOOK_COUNT, DEFAULT_VALUE),
                MediaCategory.IMAGE to data.getInt(KEY_COMPLETE_IMAGE_COUNT, DEFAULT_VALUE),
                MediaCategory.VIDEO to data.getInt(KEY_COMPLETE_VIDEO_COUNT, DEFAULT_VALUE)
            )
            return BackupTask.CompleteCount(map)
        }

        /**
         * Returns an item only when both the id string and the path string are present.
         * convertResultToData writes them only for a SKIPPED_FILES_EXIST LimitedSuccess that had
         * an error item, so every other result parses to null here.
         */
        private fun parseErrorItem(data: Data): BackupTask.ErrorItem? {
            val errorIdOfErrorFile = data.getString(KEY_ERROR_ID_OF_ERROR_ITEM)
            val filePathOfErrorFile = data.getString(KEY_FILE_PATH_OF_ERROR_ITEM)
            return if (errorIdOfErrorFile == null || filePathOfErrorFile == null) {
                null
            } else {
                BackupTask.ErrorItem(errorIdOfErrorFile, filePathOfErrorFile)
            }
        }

        /**
         * Reads a finished work's output Data back into a BackupTask.Result. A malformed Failure
         * throws IllegalArgumentException in parseResult; that is logged as a
         * convert_data_to_result error event and becomes null. Null is also what an unknown or
         * absent result code gives.
         */
        @JvmStatic
        fun convertDataToResult(context: Context, data: Data): BackupTask.Result? {
            return try {
                parseResult(data)
            } catch (e: IllegalArgumentException) {
                logErrorEvent(context, "convert_data_to_result", e)
                null
            }
        }

        /**
         * Picks the Result subtype from KEY_RESULT_CODE. The getInt default of 0 matches no
         * ResultCode, so Data without a result code falls to else and gives null. The empty output
         * of the restore-running branch in doWork is one such case.
         */
        private fun parseResult(data: Data): BackupTask.Result? {
            val resultCodeInt = data.getInt(KEY_RESULT_CODE, 0)
            return when (resultCodeInt) {
                ResultCode.SUCCESS.getCode() -> {
                    BackupTask.Result.Success(
                        parseTotalCount(data),
                        parseCompleteCounts(data),
                        data.getBoolean(KEY_HAS_TOO_LARGE_FILES, false)
                    )
                }
                ResultCode.LIMITED_SUCCESS.getCode() -> {
                    val reason = run {
                        // An unknown or missing finished-state code falls back to
                        // SKIPPED_FILES_EXIST here. In the Skip branch below, the fallback is
                        // UNKNOWN instead.
                        when (data.getInt(KEY_FINISHED_STATE, DEFAULT_VALUE)) {
                            BackupTask.Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT.code -> BackupTask.Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT
                            BackupTask.Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT_ON_SERVER_LOAD.code -> BackupTask.Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT_ON_SERVER_LOAD
                            BackupTask.Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST.code -> BackupTask.Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST
                            else -> BackupTask.Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST
                        }
                    }
                    BackupTask.Result.LimitedSuccess(
                        parseTotalCount(data),
                        parseErrorItem(data),
                        data.getBoolean(KEY_IS_FORCE_BACKUP_ON_SERVER_LOAD, false),
                        reason
                    )
                }
                ResultCode.SKIP.getCode() -> {
                    val reason = run {
                        when (data.getInt(KEY_FINISHED_STATE, DEFAULT_VALUE)) {
                            BackupTask.Result.Skip.SkipReason.NEED_CONFIRM_RESTORE_CONTACT.code -> BackupTask.Result.Skip.SkipReason.NEED_CONFIRM_RESTORE_CONTACT
                            BackupTask.Result.Skip.SkipReason.NEITHER_TIME_ELAPSED_NOR_USER_START.code -> BackupTask.Result.Skip.SkipReason.NEITHER_TIME_ELAPSED_NOR_USER_START
                            BackupTask.Result.Skip.SkipReason.SCHEDULED_BACKUP_OFF.code -> BackupTask.Result.Skip.SkipReason.SCHEDULED_BACKUP_OFF
                            BackupTask.Result.Skip.SkipReason.EXECUTING_BACKUP.code -> BackupTask.Result.Skip.SkipReason.EXECUTING_BACKUP
                            else -> BackupTask.Result.Skip.SkipReason.UNKNOWN
                        }
                    }
                    BackupTask.Result.Skip(reason)
                }
                ResultCode.FAILURE.getCode() -> {
                    // takeIf turns a stored error code of 0 into null, so 0 counts as missing.
                    // Example: Data with result code FAILURE, error code 0 and an error id throws
                    // on the next line, and convertDataToResult then logs the error and returns
                    // null.
                    val errorCode = data.getInt(KEY_ERROR_CODE, DEFAULT_VALUE).takeIf { it != 0 }
                    val errorId = data.getString(KEY_ERROR_ID)
                    if (errorCode == null || errorId == null) throw IllegalArgumentException("Result error data is null.")

                    // The error message is optional and stays null when the key was not written.
                    BackupTask.Result.Failure(errorCode, errorId, data.getString(KEY_ERROR_MESSAGE))
                }
                // Empty is written as CANCEL by convertResultToData, so the two round-trip to each
                // other.
                ResultCode.CANCEL.getCode() -> {
                    BackupTask.Result.Empty
                }
                else -> {
                    null
                }
            }
        }

        /**
         * Each trigger starter below enqueues with the default KEEP policy. A call made while a
         * backup request is pending or running is dropped, and the existing request keeps its own
         * trigger type and flags.
         */
        @JvmStatic
        fun startBackupByAppLaunch(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_APP_LAUNCH
            )
        }

        @JvmStatic
        fun startBackupByPowerConnected(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_POWER_CONNECTED
            )
        }

        @JvmStatic
        fun startBackupByTimeElapsed(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_TIME_ELAPSED
            )
        }

        @JvmStatic
        fun startBackupByUserStart(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_USER_START
            )
        }

        @JvmStatic
        fun startBackupByWifiConnected(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_WIFI
            )
        }

        /**
         * Sets the upload-limit force flag and forwards the server-load flag unchanged. Like the
         * other starters, it uses KEEP, so it has no effect while another backup request exists.
         */
        @JvmStatic
        fun startForceBackupOnUploadLimit(context: Context, isForceBackupOnServerLoad: Boolean) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_DEFAULT,
                isForceBackupOnUploadLimit = true,
                isForceBackupOnServerLoad = isForceBackupOnServerLoad
            )
        }

        @JvmStatic
        fun startForceBackupOnServerLoad(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_DEFAULT,
                isForceBackupOnServerLoad = true
            )
        }

        /**
         * REPLACE cancels any pending or running request under the unique name and enqueues a
         * fresh one with the app-launch trigger. A worker that is running at that moment receives
         * onStopped.
         */
        @JvmStatic
        fun restartBackup(context: Context) {
            enqueueBackupWork(
                context,
                BackupTaskWorker.Companion.TRIGGER_TYPE_APP_LAUNCH,
                policy = ExistingWorkPolicy.REPLACE
            )
        }

        /**
         * Stores the user-cancel flag and the aborted flag first, then cancels every work tagged
         * WORK_TAG; a running worker then receives onStopped. Because the flags are written first,
         * an IllegalStateException from WorkManager leaves them stored, and only an error event is
         * logged.
         */
        @JvmStatic
        fun stopBackup(
            context: Context,
            isUserCancel: Boolean,
            shouldBackupImmediatelyStartWhenCriteriaMet: Boolean
        ) {
            try {
                BackupStatusPreferences(context).apply {
                    // ユーザー操作による停止か否かを設定する
                    setUserCancel(isUserCancel)
                    setBackupAborted(shouldBackupImmediatelyStartWhenCriteriaMet)
                }
                WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
            } catch (e: IllegalStateException) {
                logErrorEvent(context, "stop", e)
            }
        }

        /**
         * Packs the trigger type and the force flags into input Data, tags the one-time request
         * and enqueues it as unique work. The default KEEP policy leaves an existing request
         * untouched; REPLACE is passed only by restartBackup. WorkManager.getInstance throws
         * IllegalStateException when WorkManager is not initialized, and that is caught and logged
         * as a start error event.
         */
        private fun enqueueBackupWork(
            context: Context,
            triggerType: String,
            isForceBackupOnUploadLimit: Boolean = false,
            isForceBackupOnServerLoad: Boolean = false,
            policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP
        ) {
            try {
                val data = Data.Builder()
                    .putString(ARGUMENT_TRIGGER_TYPE, triggerType)
                    .putBoolean(ARGUMENT_IS_FORCE_BACKUP_ON_UPLOAD_LIMIT, isForceBackupOnUploadLimit)
                    .putBoolean(ARGUMENT_IS_FORCE_BACKUP_ON_SERVER_LOAD, isForceBackupOnServerLoad)
                    .build()

                val backupRequest = OneTimeWorkRequestBuilder<BackupTaskWorker>()
                    .addTag(WORK_TAG)
                    .setInputData(data)
                    .build()

                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME_ONE_TIME_WORK_REQUEST,
                    policy,
                    backupRequest
                )
            } catch (e: IllegalStateException) {
                logErrorEvent(context, "start", e)
            }
        }

        /**
         * Sends one worker_backup_task event built from the fixed "error" routing, the caller's
         * method label, and the exception's class name and message. A new AnalyticsLogger is
         * created on each call, since the companion cannot reach an instance's customLoggerClient.
         */
        private fun logErrorEvent(context: Context, method: String, ex: Exception) {
            AnalyticsLogger(context).apply {
                val params = WorkerEventFactory.buildErrorParams(
                    "error",
                    method,
                    ex.javaClass.name,
                    ex.message
                )
                logEventWithMap("worker_backup_task", params)
            }
        }
    }

    /**
     * Built on first access. That is normally executeBackup, but it can be onStopped: for example,
     * when the work is stopped during the restore-running branch of doWork, which never touches
     * the presenter. In that case the presenter is constructed only to be stopped. The worker
     * passes itself as view and logSender, so the presenter's callbacks come back to the overrides
     * below.
     */
    private val presenter: BackupTaskController by lazy {
        val backupTask = ComponentFactory.createBackupTask(applicationContext)
        val isApplicationForeground = ComponentFactory.getIdleScheduler()

        BackupStatusPresenter2(
            view = this,
            logSender = this,
            backupTask = backupTask,
            isApplicationForeground = isApplicationForeground
        )
    }

    /**
     * One logger per worker instance, shared by the notification view-log overrides and
     * sendWorkerEventLog.
     */
    private val customLoggerClient by lazy {
        AnalyticsLogger(applicationContext)
    }

    /**
     * The presenter is owned by the lazy property above, so one passed in here is ignored.
     */
    override fun setPresenter(presenter: BackupTaskController?) {
        // Do nothing
    }

    /**
     * Called by the presenter while execute runs. Each call replaces the whole published progress
     * Data. Keys missing from this Progress (a null totalCount or itemInfo) therefore vanish from
     * the progress instead of keeping their earlier values.
     */
    override fun updateProgress(progress: BackupTask.Progress) {
        val progressData = convertProgressToData(progress)
        setProgressAsync(progressData)
    }

    override fun sendPageLog() {
        // Do nothing because it's background page
    }

    override fun sendBackupImpossibleNotificationViewLog() {
        customLoggerClient.logEventWithData(
            "ntf_other",
            WorkerEventFactory.buildNotifyParams("view")
        )
    }

    /**
     * The error code is sent as a string, and a null message is sent as an empty string.
     */
    override fun sendUpdateTokenFailedNotificationViewLog(errorCode: Int, errorMessage: String?) {
        customLoggerClient.logEventWithData(
            "ntf_other",
            UpdateTokensEventParams.buildParams("view", errorCode.toString(), errorMessage.orEmpty())
        )
    }

    /**
     * Posts a tap-to-open notice on the NOTICE channel that routes to RoutingActivity. The same
     * value 119 serves as the notification id, the PendingIntent request code and the
     * NOTIFICATION_ID extra, so a repeat call replaces the earlier notice instead of adding a
     * second one.
     */
    override fun notifyBackupImpossible() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // 通知が許可されていない場合は何もしない
        if (!notificationManager.areNotificationsEnabled()) return

        val notifyCompatBuilder = NotificationCompat.Builder(applicationContext, ChannelType.NOTICE.channelId)
            .setAutoCancel(true) // 通知押下時はnotificationを消す
            .setContentTitle(applicationContext.getString(R.string.backup_impossible_notification_title))
            .setTicker(applicationContext.getString(R.string.backup_impossible_notification_title))
            .setContentText(applicationContext.getString(R.string.backup_impossible_notification_message))
            .setSmallIcon(R.drawable.ic_notification_backup_01)

        // 通知押下時の挙動の設定
        val intent = Intent(applicationContext, RoutingActivity::class.java).apply {
            putExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", 119)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val contentIntent = PendingIntent.getActivity(applicationContext, 119, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notifyCompatBuilder.setContentIntent(contentIntent)

        notificationManager.notify(119, notifyCompatBuilder.build())
    }

    override fun notifyForUpdateTokens() {
        NotificationSender
            .sendUpdateTokensNotification(applicationContext)
    }

    /**
     * Rebuilds BackupTask.Params from the input written by enqueueBackupWork. Input with missing
     * keys runs as TRIGGER_TYPE_DEFAULT with both force flags false. The presenter's execute
     * returns the result directly, so doWork waits here for the whole backup.
     */
    private fun executeBackup(): BackupTask.Result {
        val params = getInputData().run {
            BackupTask.Params(
                getString(ARGUMENT_TRIGGER_TYPE) ?: TRIGGER_TYPE_DEFAULT,
                getBoolean(ARGUMENT_IS_FORCE_BACKUP_ON_UPLOAD_LIMIT, false),
                getBoolean(ARGUMENT_IS_FORCE_BACKUP_ON_SERVER_LOAD, false)
            )
        }
        return presenter.execute(params)
    }

    /**
     * WorkManager calls this on cancellation, which covers stopBackup and the REPLACE in
     * restartBackup, among other stop reasons. It forwards the stop to the presenter whose execute
     * call doWork is waiting on. WorkManager ignores whatever doWork returns after the worker has
     * been stopped.
     */
    override fun onStopped() {
        presenter.stop()
    }

    /**
     * Runs on WorkManager's background executor. The foreground request comes before the restore
     * check, so the progress notification is requested even on the restore-skip path. That path
     * finishes successfully with empty output Data, which convertDataToResult reads as null.
     * Otherwise the presenter's result is logged and converted, with Failure mapped to
     * Result.failure and every other result mapped to Result.success.
     */
    override fun doWork(): Result {
        sendWorkerEventLog("start", "do_work")

        setForegroundAsync(createBackupForegroundInfo(applicationContext))

        return if (RestoreService.isRunning() || RestoreService.isRestoreActive(applicationContext)) {
            // RESTORE_IS_RUNNING appears only in this log event; it is never written to output
            // Data.
            sendWorkerEventLog("complete", "do_work", ResultCode.RESTORE_IS_RUNNING)
            Result.success()
        } else {
            val result = executeBackup()
            // 502: the status screen reads the server-load notice from the cache, so it is
            // downloaded before the result is published.
            if (result is BackupTask.Result.Failure && result.errorCode == 502) {
                try {
                    ServerLoadHelper.fetchInfo(applicationContext)
                } catch (e: Exception) {
                    logErrorEvent(applicationContext, "fetch_server_load_info", e)
                }
            }

            // getResultParam maps Empty to CANCEL, so a run that returns Empty is logged as
            // success:cancel.
            sendWorkerEventLog("complete", "do_work", getResultParam(result))

            convertResultToData(result)
        }
    }

    /**
     * Builds the ongoing, indeterminate progress notification for the foreground service. Every
     * run reuses id 108, so a new run updates the same notification. From Android Q, the
     * three-argument ForegroundInfo declares the data-sync service type; older versions get the
     * two-argument form with no type.
     */
    private fun createBackupForegroundInfo(context: Context): ForegroundInfo {
        val builder = NotificationCompat.Builder(context, ChannelType.PROGRESS.channelId)
            .setAutoCancel(true)
            .setContentTitle(context.getString(R.string.notification_progress_backup_title))
            .setTicker(context.getString(R.string.notification_progress_backup_title))
            .setContentText(context.getString(R.string.notification_progress_common_message))
            .setSmallIcon(R.drawable.ic_notification_backup_01)
            .setOngoing(true)
            .setProgress(0, 0, true)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(108, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(108, builder.build())
        }
    }

    /**
     * Always writes the step name, and adds the other keys only when their part exists. Example: a
     * Progress whose totalCount is null but whose itemInfo is set yields Data with just the step
     * name, the target's enum name and the content URI string.
     */
    private fun convertProgressToData(progress: BackupTask.Progress): Data {
        val builder = Data.Builder()
            .putString(KEY_BACKUP_STEP, progress.step.name)
        progress.totalCount?.run {
            putTotalCountInData(builder, this)
        }
        progress.itemInfo?.let {
            builder.putString(KEY_UPLOADING_BACKUP_TARGET, it.backupTarget.name)
                .putString(KEY_UPLOADING_CONTENT_URI, it.contentUriString)
        }
        return builder.build()
    }

    /**
     * Only Failure becomes Result.failure. LimitedSuccess, Skip and Empty all report success and
     * are told apart by KEY_RESULT_CODE. The when has no else branch, so adding a Result subtype
     * without a branch here stops compilation.
     */
    private fun convertResultToData(result: BackupTask.Result): Result {
        val builder = Data.Builder()
        return when (result) {
            is BackupTask.Result.Success -> {
                val totalCount = result.totalCount
                val completeCount = result.completeCount
                val isTooLargeFilesExist = result.tooLargeFilesExist
                builder.putInt(KEY_RESULT_CODE, ResultCode.SUCCESS.getCode())
                // putTotalCountInData returns the same builder, so the complete counts chain onto
                // it.
                putTotalCountInData(builder, totalCount)
                    .putInt(KEY_COMPLETE_ADDRESSBOOK_COUNT, completeCount.getCount(MediaCategory.ADDRESS_BOOK, DEFAULT_DATA_COUNT))
                    .putInt(KEY_COMPLETE_IMAGE_COUNT, completeCount.getCount(MediaCategory.IMAGE, DEFAULT_DATA_COUNT))
                    .putInt(KEY_COMPLETE_VIDEO_COUNT, completeCount.getCount(MediaCategory.VIDEO, DEFAULT_DATA_COUNT))
                    .putBoolean(KEY_HAS_TOO_LARGE_FILES, isTooLargeFilesExist)
                Result.success(builder.build())
            }
            is BackupTask.Result.LimitedSuccess -> {
                val totalCount = result.totalCount
                val errorItem: BackupTask.ErrorItem? = result.errorItem
                val isForceBackupOnServerLoad = result.isForceBackupOnServerLoad
                val finishedState = result.finishedState
                builder.putInt(KEY_RESULT_CODE, ResultCode.LIMITED_SUCCESS.getCode())
                    .run { putTotalCountInData(this, totalCount) }
                    .putBoolean(KEY_IS_FORCE_BACKUP_ON_SERVER_LOAD, isForceBackupOnServerLoad)
                // The error item is written only for SKIPPED_FILES_EXIST with a non-null item. For
                // either upload-limit reason it is left out even when present, and parseErrorItem
                // then yields null.
                if (finishedState == BackupTask.Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST) {
                    if (errorItem != null) {
                        builder.putString(KEY_ERROR_ID_OF_ERROR_ITEM, errorItem.id)
                            .putString(KEY_FILE_PATH_OF_ERROR_ITEM, errorItem.filePath)
                    }
                }
                builder.putInt(KEY_FINISHED_STATE, finishedState.code)
                Result.success(builder.build())
            }
            is BackupTask.Result.Skip -> {
                val reason = result.finishedState
                builder.putInt(KEY_RESULT_CODE, ResultCode.SKIP.getCode())
                builder.putInt(KEY_FINISHED_STATE, reason.code)
                Result.success(builder.build())
            }
            is BackupTask.Result.Failure -> {
                val errorCode = result.errorCode
                val errorId = result.errorId
                val errorMessage = result.errorMessage
                builder.putInt(KEY_RESULT_CODE, ResultCode.FAILURE.getCode())
                    .putInt(KEY_ERROR_CODE, errorCode)
                    .putString(KEY_ERROR_ID, errorId)
                    .putString(KEY_ERROR_MESSAGE, errorMessage)
                // The WorkInfo is marked FAILED but still carries this output Data, which
                // parseResult reads back into a Failure.
                Result.failure(builder.build())
            }
            is BackupTask.Result.Empty -> {
                builder.putInt(KEY_RESULT_CODE, ResultCode.CANCEL.getCode())
                Result.success(builder.build())
            }
        }
    }

    /**
     * The integer codes go into KEY_RESULT_CODE and are matched by parseResult. None of them is 0,
     * which keeps the getInt default distinct from every code. eventValue is the suffix
     * sendWorkerEventLog reports after "success:".
     */
    private enum class ResultCode(
        private val code: Int,
        private val eventValue: String
    ) {
        SUCCESS(1, "success"),
        LIMITED_SUCCESS(2, "limited_success"),
        FAILURE(3, "failure"),
        CANCEL(4, "cancel"),
        RESTORE_IS_RUNNING(5, "restore_is_running"),
        SKIP(6, "skip");

        fun getCode(): Int {
            return code
        }

        fun getEventValue(): String {
            return eventValue
        }
    }

    /**
     * Mirrors the branches of convertResultToData for logging. RESTORE_IS_RUNNING cannot be
     * produced from a Result; doWork passes it directly.
     */
    private fun getResultParam(result: BackupTask.Result): ResultCode {
        return when (result) {
            is BackupTask.Result.Success -> ResultCode.SUCCESS
            is BackupTask.Result.LimitedSuccess -> ResultCode.LIMITED_SUCCESS
            is BackupTask.Result.Skip -> ResultCode.SKIP
            is BackupTask.Result.Failure -> ResultCode.FAILURE
            is BackupTask.Result.Empty -> ResultCode.CANCEL
        }
    }

    /**
     * Writes the aggregate counts and the six per-category counts. A category missing from
     * totalCount.count is written as 0, which parseTotalCount cannot tell apart from a present
     * zero. Returns the builder it was given so callers can keep chaining.
     */
    private fun putTotalCountInData(builder: Data.Builder, totalCount: BackupTask.TotalCount): Data.Builder {
        val result = builder.putInt(KEY_BACKED_UP_COUNT, totalCount.backedUpCount)
            .putInt(KEY_ALL_FILES_COUNT, totalCount.total)
            .putInt(KEY_BACKED_UP_ADDRESSBOOK_COUNT, totalCount.count[MediaCategory.ADDRESS_BOOK]?.backedUpCount ?: 0)
            .putInt(KEY_BACKED_UP_IMAGE_COUNT, totalCount.count[MediaCategory.IMAGE]?.backedUpCount ?: 0)
            .putInt(KEY_BACKED_UP_VIDEO_COUNT, totalCount.count[MediaCategory.VIDEO]?.backedUpCount ?: 0)
            .putInt(KEY_NON_BACKED_UP_ADDRESSBOOK_COUNT, totalCount.count[MediaCategory.ADDRESS_BOOK]?.nonBackedUpCount ?: 0)
            .putInt(KEY_NON_BACKED_UP_IMAGE_COUNT, totalCount.count[MediaCategory.IMAGE]?.nonBackedUpCount ?: 0)
            .putInt(KEY_NON_BACKED_UP_VIDEO_COUNT, totalCount.count[MediaCategory.VIDEO]?.nonBackedUpCount ?: 0)
        return result
    }

    /**
     * Sends one worker_backup_task event whose extra field lists the worker's request id, the
     * trigger type and, when a ResultCode is given, the outcome. Every code except FAILURE is
     * reported as success:<eventValue>. Example: a Skip on a Wi-Fi trigger gives id=<request
     * id>,trigger_type=trigger_type_wifi,result=success:skip. The start event passes no
     * ResultCode, so result= is omitted.
     */
    private fun sendWorkerEventLog(routing: String, method: String, resultParam: ResultCode? = null) {
        val triggerType = inputData.getString(ARGUMENT_TRIGGER_TYPE) ?: TRIGGER_TYPE_DEFAULT
        val code = resultParam?.getCode()
        val resultCode = when {
            code == ResultCode.SUCCESS.getCode() ||
                code == ResultCode.LIMITED_SUCCESS.getCode() ||
                code == ResultCode.CANCEL.getCode() ||
                code == ResultCode.RESTORE_IS_RUNNING.getCode() ||
                code == ResultCode.SKIP.getCode() -> {
                resultParam?.let { "success:${it.getEventValue()}" }
            }
            code == ResultCode.FAILURE.getCode() -> {
                "failure"
            }
            else -> null
        }
        val otherValues = if (resultCode != null) {
            "id=$id,trigger_type=$triggerType,result=$resultCode"
        } else {
            "id=$id,trigger_type=$triggerType"
        }
        val params = WorkerEventFactory.buildEventParams(
            routing,
            method,
            otherValues
        )
        customLoggerClient.logEventWithMap("worker_backup_task", params)
    }
}
