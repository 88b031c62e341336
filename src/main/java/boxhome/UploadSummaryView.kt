/*
 * View contract for showing the upload summary, the user name and yid, their empty states, and
 * errors.
 */
package boxhome

import app.core.PresenterView
import v4.UploadSummary

interface UploadSummaryView : PresenterView<UploadSummaryPresenter> {
    fun showError()
    fun showUploadSummaryError()
    fun showUserName(userName: String)
    fun showYid(yid: String)
    fun showNoUserName()
    fun showNoYid()
    fun showUploadSummary(uploadSummary: UploadSummary)
}
