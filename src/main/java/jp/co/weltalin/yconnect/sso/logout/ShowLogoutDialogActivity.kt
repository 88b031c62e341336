/*
 * Hosts the logout dialog in an otherwise empty activity and turns each dialog choice into an
 * action. On first creation it logs a view event and adds the dialog fragment. Each button or
 * dismissal sends a click log whose action and event codes match the groups registered in the view
 * log, then starts the logout or account-selection intent and finishes. Logging is skipped
 * silently when the login manager has no notification.
 */
package jp.co.weltalin.yconnect.sso.logout

import app.analytics2.EventGroup
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt
import app.login3.LogoutDialogFragment
import app.login3.LogoutDialogListener

/**
 * This class shows a logout dialog.
 */
class ShowLogoutDialogActivity : AppCompatActivity(), LogoutDialogListener {

    companion object {

        private const val DIALOG_NAME = "dialog"
        private const val EXTRA_ENABLE_LOGIN_ANOTHER_ACCOUNT =
            "enableLoginAnotherAccount"
    }

    /**
     * Authorization
     */
    private lateinit var yjLoginManager: YJLoginManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        yjLoginManager = YJLoginManager.getInstance()

        // Runs only on first creation. After recreation the fragment manager restores the dialog,
        // so it is not added again and the view is not logged twice.
        if (savedInstanceState == null) {
            logConfirmationView()
            showLogoutDialog()
        }
    }

    /**
     * Creates and shows the logout dialog.
     */
    private fun showLogoutDialog() {
        val enableLoginAnotherAccount =
            intent.getBooleanExtra(EXTRA_ENABLE_LOGIN_ANOTHER_ACCOUNT, true)
        val dialog = LogoutDialogFragment.newInstance()
        dialog.setEnableLoginAnotherAccount(enableLoginAnotherAccount)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(dialog, DIALOG_NAME)
        // Commits even if the activity state has already been saved, so the dialog may be lost
        // instead of the commit throwing.
        transaction.commitAllowingStateLoss()
    }

    override fun onLogoutClicked() {
        sendUltEvent(action = "logout", event = "0")
        startActivity(yjLoginManager.getLogoutIntent(this))
        finish()
    }

    override fun onAnotherAccount() {
        sendUltEvent(action = "another", event = "1")
        startActivity(yjLoginManager.getSelectAccountIntent(this))
        finish()
    }

    override fun onCloseClicked() {
        sendUltEvent(action = "close", event = "2")
        finish()
    }

    override fun onDismissed() {
        // A dismissal is logged with the same action and event as the close button.
        sendUltEvent(action = "close", event = "2")
        finish()
    }

    /**
     * Sends a ULT click event of the logout dialog.
     */
    private fun sendUltEvent(dialogName: String = DIALOG_NAME, action: String, event: String) {
        // Returns without logging when no notification is available.
        val notification = yjLoginManager.notification ?: return
        notification.sendClickLog(dialogName, action, event)
    }

    /**
     * Log confirmation's view.
     */
    private fun logConfirmationView() {
        val notification = yjLoginManager.notification ?: return
        val ultParameter = YConnectUlt.buildCommonParams(
            "confirmation",
            YJLoginManager.hasValidToken(this)
        )
        val eventGroup = EventGroup(DIALOG_NAME)
        // Event codes 0, 1 and 2 match the ones sendUltEvent sends for logout, another account and
        // close.
        eventGroup.add("logout", "0")
        eventGroup.add("another", "1")
        eventGroup.add("close", "2")
        notification.sendViewLog(ultParameter, listOf(eventGroup))
    }
}
