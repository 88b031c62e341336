/*
 * Loads backup summaries for the Vcf restore screen and routes the outcome to both the view and
 * the log sender. start shows the loading state, runs the summary use case and sends the page log.
 * The callback then either shows the list and logs the selection count, or shows the empty state
 * and logs a cancel. On failure it shows an error instead.
 */
package jp.co.weltalin.android.ybackup.restore.vcf

import app.backup6.BackupSummary
import app.backup6.RestoreView
import app.backup6.VcfRestoreView
import app.executor.UseCase
import app.usecase4.GetBackupSummaryUseCase

class VcfRestorePresenter(
    private val view: VcfRestoreView,
    private val logSender: RestoreView,
    private val getBackupSummary: GetBackupSummaryUseCase
) : VcfLoader {

    private val observer = object : UseCase.Callback<List<BackupSummary>> {
        // On failure the error view is shown and the log session is finished.
        override fun onError(e: Throwable) {
            view.showError()
            logSender.onFinish()
        }

        override fun onComplete() {
        }

        override fun onResult(result: List<BackupSummary>) {
            // A null list and an empty list both take the empty-state branch.
            if (!result.isNullOrEmpty()) {
                view.showVcfList(result)
                // リストアの対象選択ログを設定する
                logSender.onSelect(result.size)
            } else {
                view.showEmpty()
                logSender.onCancel()
            }

        }
    }

    override fun start() {
        view.showLoading()
        getBackupSummary.execute(observer, null)
        // 画面起動時のページログを設定する
        logSender.sendPageLog()
    }
}
