package subscriptioncancel

import app.core.BasePresenter

/**
 * initialize needs no view; start shows the state and must run once the view exists.
 */
interface SubscriptionCancelPresenter : BasePresenter {
    fun initialize(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean)
    fun start(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean)
}
