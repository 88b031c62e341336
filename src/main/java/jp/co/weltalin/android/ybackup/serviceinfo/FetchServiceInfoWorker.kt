/*
 * Keeps a periodic background job that checks for new articles and posts notifications, active
 * only while the user is logged in and GlobalConfig reports isBoxUser. updateWorkerSchedule
 * chooses between schedule and clear, which enqueue or cancel the job under one unique name. If
 * WorkManager is not initialized, both schedule and clear return silently. doWork builds an
 * ArticleChecker from notification, logging, thumbnail, token, config and preference components,
 * runs checkNewArticles and always reports success. sendTapLog records a notification tap time
 * through a separately built logger.
 */
package jp.co.weltalin.android.ybackup.serviceinfo

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.analytics.AnalyticsLogger
import app.backup2.GlobalConfig
import app.backup2.ServiceInfoPreference
import app.core.ComponentFactory
import app.login4.LoginSession
import app.notice.ArticleChecker
import app.notice.NotificationPoster
import java.util.concurrent.TimeUnit

class FetchServiceInfoWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    companion object {
        private const val WORK_NAME = "FetchServiceInfoWorker"

        const val KEY_ARTICLE_DATETIME = "key_article_datetime"

        @JvmStatic
        fun schedule(context: Context) {
            val constraintsBuilder = Constraints.Builder()
            // ネットワーク接続が存在することを前提
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)

            val constraints = constraintsBuilder.build()
            // Repeats every 6 hours, and only while a network connection is available because of
            // the constraint set above.
            val periodicWorkRequestBuilder = PeriodicWorkRequest.Builder(
                FetchServiceInfoWorker::class.java,
                6, TimeUnit.HOURS
            )

            periodicWorkRequestBuilder.setConstraints(constraints)

            val workRequest = periodicWorkRequestBuilder.build()

             try {
                 // KEEP leaves an existing schedule with this name untouched, so calling schedule
                 // again does not reset the 6-hour cycle.
                 WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                     WORK_NAME,
                     ExistingPeriodicWorkPolicy.KEEP,
                     workRequest
                 )
             } catch (ignore: IllegalStateException) {
                 // throws IllegalStateException without Application onCreate is called.
                 return
             }
        }

        @JvmStatic
        fun clear(context: Context) {
             try {
                 WorkManager.getInstance(context)
                     .cancelUniqueWork(WORK_NAME)
             } catch (ignore: IllegalStateException) {
                 // throws IllegalStateException without Application onCreate is called.
                 return
             }
        }

        @JvmStatic
        fun updateWorkerSchedule(context: Context) {
            // The login state and isBoxUser are read on each call, so calling this after either
            // changes registers or removes the job to match.
            val config = GlobalConfig.peekInstance()
            val isTargetUser = config.isBoxUser()
            if (LoginSession.isLoggedIn(context) && isTargetUser) {
                // ログイン済み、かつ対象ユーザーの場合のみ
                schedule(context)
            } else {
                clear(context)
            }
        }

        @JvmStatic
        fun sendTapLog(context: Context, time: Long) {
            val loggerClient = createLoggerClient(context)
            // The tap time is passed straight to DateNotificationLogger, which builds the event.
            DateNotificationLogger(
                loggerClient
            ).logNotification(time)
        }

        private fun createLoggerClient(context: Context) =
            AnalyticsLogger(context)
    }

    override fun doWork(): Result {
        // Each run builds a new ArticleChecker with fresh collaborators from the application
        // context.
        val backgroundFetch = ArticleChecker(
            NotificationPoster(applicationContext),
            ActionNotificationLogger(
                createLoggerClient(applicationContext)
            ),
            ComponentFactory.createThumbnailLoaderForBackup(applicationContext),
            ComponentFactory.createTokenProvider(applicationContext),
            GlobalConfig.peekInstance(),
            ServiceInfoPreference(applicationContext)
        )
        // The outcome of the article check is not inspected, so the job never reports failure or
        // asks for a retry.
        backgroundFetch.checkNewArticles()
        return Result.success()
    }
}
