/*
 * Loads the items that could not be backed up and turns the outcome into StatusListener calls. An
 * empty list triggers onBackupStart, a non-empty one is passed to showFailedItems, and an error
 * triggers onBackupFinish.
 */
package app.backup

import app.backup.usecase.GetBackupImpossibleItemsUseCase
import app.core.BasePresenter
import app.executor.UseCase
import jp.co.weltalin.android.ybackup.backup.status.StatusListener

class BackupImpossibleItemsPresenter(
    private val view: StatusListener,
    private val getBackupImpossibleItems: GetBackupImpossibleItemsUseCase
) : BasePresenter {

    private val itemsCallback = object : UseCase.Callback<List<BackupImpossibleItem>> {
        // Completion needs no handling here.
        override fun onComplete() {
        }

        override fun onError(e: Throwable) {
            view.onBackupFinish()
        }

        override fun onResult(result: List<BackupImpossibleItem>) {
            if (result.isEmpty()) {
                view.onBackupStart()
            } else {
                view.showFailedItems(result)
            }
        }
    }

    fun load() {
        getBackupImpossibleItems.execute(itemsCallback, null)
    }
}
