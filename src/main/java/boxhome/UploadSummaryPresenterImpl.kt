/*
 * Fills the upload summary screen from two independent use cases. `start` loads the account
 * (nickname and yid) and the last-month upload summary, and `refresh` reloads only the summary.
 * Each callback writes straight to the view, so the two results can arrive in either order.
 */
package boxhome

import android.text.TextUtils
import app.executor.UseCase
import app.model2.YUserAccount
import v4.UploadSummary
import app.usecase.GetUploadSummaryUseCase
import app.usecase.GetYidUseCase

class UploadSummaryPresenterImpl (
    private val view: UploadSummaryView,
    private val getLastMonthUploadSummary: GetUploadSummaryUseCase,
    private val getYid: GetYidUseCase
) : UploadSummaryPresenter {

    private val uploadSummaryCallback = object: UseCase.Callback<UploadSummary> {

        // A failed summary load triggers both error views.
        override fun onError(e: Throwable) {
            view.showError()
            view.showUploadSummaryError()
        }

        override fun onComplete() {

        }

        override fun onResult(uploadSummary: UploadSummary) {
            view.showUploadSummary(uploadSummary)
        }
    }

    private val accountCallback = object : UseCase.Callback<YUserAccount> {

        // Account errors are ignored, leaving the name and yid areas as they were.
        override fun onError(e: Throwable) {
        }

        override fun onComplete() {

        }

        override fun onResult(account: YUserAccount) {
            // `TextUtils.isEmpty` treats null and "" the same, so both show the "no user name"
            // state.
            if (TextUtils.isEmpty(account.nickname)) {
                view.showNoUserName()
            } else {
                view.showUserName(account.nickname)
            }
            if (TextUtils.isEmpty(account.yid)) {
                view.showNoYid()
            } else {
                view.showYid(account.yid)
            }
        }
    }

    private fun loadUploadSummary() {
        getLastMonthUploadSummary.execute(
                uploadSummaryCallback,
                null)
    }

    private fun loadYid() {
        getYid.execute(accountCallback, false)
    }

    override fun refresh() {
        loadUploadSummary()
    }

    override fun start() {
        loadYid()
        loadUploadSummary()
    }
}
