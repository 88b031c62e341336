package subscriptioncancel

/**
 * The states the cancel screen starts in, picked from the user's plan flags.
 */
interface SubscriptionCancelView {
    fun showUsingPlanState()
    fun showDuplicatePremiumState()
    fun showDuplicateIosState()
}
