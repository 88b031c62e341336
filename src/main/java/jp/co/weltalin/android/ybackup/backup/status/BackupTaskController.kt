/*
 * Presenter contract: execute runs a backup task and returns its result, and stop halts it.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.backup.BackupTask
import app.core.BasePresenter

interface BackupTaskController : BasePresenter {
  fun execute(params: BackupTask.Params): BackupTask.Result
  fun stop()
}
