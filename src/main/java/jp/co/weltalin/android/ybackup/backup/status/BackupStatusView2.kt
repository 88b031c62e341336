/*
 * View contract the backup presenter drives: progress updates plus the token-update and
 * backup-impossible notices.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.backup.BackupTask
import app.core.PresenterView

interface BackupStatusView2 : PresenterView<BackupTaskController> {
  fun updateProgress(progress: BackupTask.Progress)

  fun notifyForUpdateTokens()

  fun notifyBackupImpossible()
}
