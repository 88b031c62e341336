/*
 * View contract for the Box home screen: loading state, member info and storage summary.
 */
package boxhome

import app.core.PresenterView

interface BoxHomeView : PresenterView<BoxHomePresenter> {
    fun showLoading()
    fun hideLoading()
    fun showMemberInfo()
    fun showBoxSummary(used: Long, uploadSize: Long, limit: Long, isUnlimited: Boolean, animate:Boolean)
}
