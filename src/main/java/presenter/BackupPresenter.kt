package presenter

import app.core.BasePresenter

/**
 * Presenter of the purchase screen: start sends the page log, acknowledgePurchase hands a Play
 * purchase (its JSON and signature) to the server.
 */
interface BackupPresenter : BasePresenter {
    fun start()
    fun acknowledgePurchase(receiptJson: String, signature: String)
}
