package subscriptioncancel

import app.core.BaseListener

/**
 * The subscription screens' logging: the presenter creates the loggers first and then sends the
 * page log.
 */
interface SubscriptionCancelNavigator : BaseListener {
    fun initLoggers(duplicateCancelation: Boolean)
}
