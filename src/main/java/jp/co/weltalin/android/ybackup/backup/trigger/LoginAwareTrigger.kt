/*
 * Puts each trigger action behind a login check. Each public method runs the LoginStatusChecker
 * with a callback and calls the TriggerScheduler only when the result is true. onError and
 * onComplete are empty, so a false result or a failed check leaves nothing scheduled or started.
 */
package jp.co.weltalin.android.ybackup.backup.trigger

import app.core.BasePresenter
import app.executor.UseCase
import app.login.LoginStatusChecker

class LoginAwareTrigger(
  private val backupTriggerWorker: TriggerScheduler,
  private val isLoginStatusValidOrExpired: LoginStatusChecker
) : BasePresenter {
  fun scheduleTriggers() {
    isLoginStatusValidOrExpired.execute(
      object : UseCase.Callback<Boolean> {
        override fun onResult(isLoggedIn: Boolean) {
          if (!isLoggedIn) return
          // The Wi-Fi trigger is scheduled before the time-elapsed one, and both depend on the
          // same single check.
          backupTriggerWorker.scheduleWifiTrigger()
          backupTriggerWorker.scheduleTimeElapsedTrigger()
        }

        override fun onError(e: Throwable) {}

        override fun onComplete() {}
      },
      null
    )
  }

  fun startWifiBackup() {
    isLoginStatusValidOrExpired.execute(
      object : UseCase.Callback<Boolean> {
        override fun onResult(isLoggedIn: Boolean) {
          if (!isLoggedIn) return
          backupTriggerWorker.startBackupByWifiTrigger()
        }

        override fun onError(e: Throwable) {}

        override fun onComplete() {}
      },
      null
    )
  }

  fun startTimeElapsedBackup() {
    isLoginStatusValidOrExpired.execute(
      object : UseCase.Callback<Boolean> {
        override fun onResult(isLoggedIn: Boolean) {
          if (!isLoggedIn) return
          backupTriggerWorker.startBackupByTimeElapsedTrigger()
        }

        override fun onError(e: Throwable) {}

        override fun onComplete() {}
      },
      null
    )
  }
}
