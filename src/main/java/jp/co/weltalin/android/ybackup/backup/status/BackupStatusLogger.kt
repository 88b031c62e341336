/*
 * Callbacks the backup presenter uses to record that a notification was shown.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.core.BaseListener

interface BackupStatusLogger : BaseListener {
  fun sendUpdateTokenFailedNotificationViewLog(errorCode: Int, errorMessage: String?)

  fun sendBackupImpossibleNotificationViewLog()
}
