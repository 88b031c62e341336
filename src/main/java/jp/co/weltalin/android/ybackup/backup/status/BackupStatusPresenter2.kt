/*
 * Runs a BackupTask for a view and turns its outcome into user notifications. execute registers
 * the presenter as the progress listener, starts the task and inspects the returned result before
 * passing it back. Progress updates go straight to the view. Two outcomes lead to notifications: a
 * failure with code 205, and a success that reports too-large files while the app is not in the
 * foreground.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.backup.BackupTask
import app.executor.UseCase
import app.backup.usecase.IsLifeCycleAvailableUseCase

class BackupStatusPresenter2(
  private val view: BackupStatusView2,
  private val logSender: BackupStatusLogger,
  private val backupTask: BackupTask,
  private val isApplicationForeground: IsLifeCycleAvailableUseCase
) : BackupTaskController, BackupTask.ProgressListener {

  override fun execute(params: BackupTask.Params): BackupTask.Result {
    // The listener is registered before start so that progress emitted during the run reaches
    // onProgress.
    backupTask.setListener(this)
    val result = backupTask.start(params)
    handleTaskResult(result)
    return result
  }

  override fun onProgress(progress: BackupTask.Progress) {
    view.updateProgress(progress)
  }

  override fun stop() {
    backupTask.stop()
  }

  private fun handleTaskResult(result: BackupTask.Result) {
    when (result) {
      is BackupTask.Result.Failure -> {
        // 205: the tokens have to be updated
        if (result.errorCode == 205) {
          reportUpdateTokenFailed(result.errorCode, result.errorMessage)
          return
        }
      }
      is BackupTask.Result.Success -> {
        // The foreground check reports through a callback whose onError does nothing, so if the
        // check fails no notice is shown.
        if (result.tooLargeFilesExist) {
          isApplicationForeground.execute(createTokenCallback(), null)
        }
      }
      else -> {}
    }
  }

  private fun reportUpdateTokenFailed(errorCode: Int, errorMessage: String?) {
    view.notifyForUpdateTokens()
    logSender.sendUpdateTokenFailedNotificationViewLog(errorCode, errorMessage)
  }

  private fun reportBackupImpossible() {
    view.notifyBackupImpossible()
    logSender.sendBackupImpossibleNotificationViewLog()
  }

  private fun createTokenCallback(): UseCase.Callback<Boolean> {
    return object : UseCase.Callback<Boolean> {
      override fun onResult(isForeground: Boolean) {
        if (isForeground) return
        reportBackupImpossible()
      }

      override fun onError(e: Throwable) {}

      override fun onComplete() {}
    }
  }
}
