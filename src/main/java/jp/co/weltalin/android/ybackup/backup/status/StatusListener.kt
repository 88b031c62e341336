/*
 * View contract for reporting backup start and finish and for listing items that could not be
 * backed up.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.backup.BackupImpossibleItem
import app.backup.BackupImpossibleItemsPresenter
import app.core.PresenterView

interface StatusListener : PresenterView<BackupImpossibleItemsPresenter> {
  fun onBackupStart()

  fun onBackupFinish()

  fun showFailedItems(items: List<BackupImpossibleItem>)
}
