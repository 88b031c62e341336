package presenter

/**
 * The purchase screen as the presenter drives it while a purchase is acknowledged.
 */
interface SubscriptionPurchaseView {
    fun onAcknowledgingPurchase()
    fun dismissAcknowledgingDialog()
    fun showPurchaseSuccessDialog()
    fun showAcknowledgeFailedDialog()
    fun showNetworkErrorDialog()
    fun expandConfirmView()
}
