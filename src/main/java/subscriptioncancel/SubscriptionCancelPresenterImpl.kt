/*
 * Picks one of three cancel-screen states from the plan flags and drives the screen's logging.
 * initialize gives the duplicate result to the navigator's loggers, and start shows the matching
 * state and then sends the page log.
 */
package subscriptioncancel

class SubscriptionCancelPresenterImpl(
    private val view: SubscriptionCancelView,
    private val navigator: SubscriptionCancelNavigator
) : SubscriptionCancelPresenter {

    /**
     * The Android plan overlaps another one when the user also has the iOS plan or unlimited
     * (premium) storage.
     */
    private fun isDuplicate(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean): Boolean =
        isAndroidBackupUser && (isIosBackupUser || isUnlimitedUser)

    override fun initialize(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean) {
        navigator.initLoggers(isDuplicate(isAndroidBackupUser, isIosBackupUser, isUnlimitedUser))
    }

    override fun start(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean) {
        when {
            !isDuplicate(isAndroidBackupUser, isIosBackupUser, isUnlimitedUser) -> view.showUsingPlanState()
            // This case is tested only after the duplicate check, so unlimited wins over iOS:
            // Android true, iOS true and unlimited true shows the premium state, not the iOS one.
            isUnlimitedUser -> view.showDuplicatePremiumState()
            else -> view.showDuplicateIosState()
        }
        navigator.sendPageLog()
    }
}
