/*
 * Presenter contract for the upload summary screen, with start and refresh.
 */
package boxhome

import app.core.BasePresenter

interface UploadSummaryPresenter : BasePresenter {
    fun start()
    fun refresh()
}
