/*
 * A presenter for the purchase screen that drives SubscriptionPurchaseView through acknowledging a
 * Play purchase. The view's progress dialog goes up first, and one callback closes it and shows
 * the success or failure dialog.
 */
package presenter

import app.executor.UseCase
import app.model2.AcknowledgePurchaseParams
import app.usecase.AcknowledgePurchaseUseCase
import subscriptioncancel.SubscriptionCancelNavigator

class CookieRequest(
    private val view: SubscriptionPurchaseView,
    private val navigator: SubscriptionCancelNavigator,
    private val acknowledgePurchase: AcknowledgePurchaseUseCase
) : BackupPresenter {

    /**
     * This single callback object is reused for every acknowledgement. Both of its outcomes first
     * dismiss the dialog that onAcknowledgingPurchase opened.
     */
    private val acknowledgeCallback = object : UseCase.Callback<Int> {
        override fun onError(e: Throwable) {
            view.dismissAcknowledgingDialog()
            view.showAcknowledgeFailedDialog()
        }

        override fun onComplete() {
        }

        // The success dialog is shown whatever status code arrives here.
        override fun onResult(statusCode: Int) {
            view.dismissAcknowledgingDialog()
            view.showPurchaseSuccessDialog()
        }
    }

    override fun start() {
        navigator.initLoggers(true)
        navigator.sendPageLog()
    }

    override fun acknowledgePurchase(receiptJson: String, signature: String) {
        // This must run before execute so that the callback's dismiss has a dialog to close.
        view.onAcknowledgingPurchase()
        acknowledgePurchase.execute(acknowledgeCallback, AcknowledgePurchaseParams(receiptJson, signature))
    }
}
