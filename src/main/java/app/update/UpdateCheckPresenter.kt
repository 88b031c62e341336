/*
 * Runs the update-notice use case with the refresh flag and the ACTIVITY trigger. The notice is
 * shown only when the result is ShouldShowDialog.
 */
package app.update

import app.executor.UseCase.Callback
import app.update2.Param
import app.update2.GetUpdateNoticesUseCase
import app.update2.UpdateCheckState
import app.update2.UpdateCheckTrigger

/**
 * Presenter that checks for an update notice and shows it on the view.
 */
class UpdateCheckPresenter(
    private val view: UpdateNoticeView,
    private val getUpdateNotice: GetUpdateNoticesUseCase
) : PagePresenter {

    /**
     * A new callback is created for each check; any other state, errors and completion are
     * ignored.
     */
    private fun createObserver(): Callback<UpdateCheckState> =
        object : Callback<UpdateCheckState> {
            override fun onResult(result: UpdateCheckState) {
                if (result is UpdateCheckState.ShouldShowDialog) {
                    view.showUpdateNotice(result.value)
                }
            }

            override fun onError(e: Throwable) {}
            override fun onComplete() {}
        }

    override fun checkUpdate(refresh: Boolean) {
        getUpdateNotice.execute(
            createObserver(),
            Param(refresh, UpdateCheckTrigger.ACTIVITY)
        )
    }
}
