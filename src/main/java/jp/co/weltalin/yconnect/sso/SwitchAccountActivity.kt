/*
 * Runs an account switch for the ID passed in the intent and reports the outcome through the login
 * manager's notification. onCreate attaches an observer to the view model's loginResult before it
 * starts the switch. Loading shows a progress dialog. Success calls onLoginSuccess and Error calls
 * onLoginError, and both dismiss the dialog and close the activity.
 */
package jp.co.weltalin.yconnect.sso

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.helpers.Logger
import app.login.ProgressDialogFragment
import app.login.SwitchAccountViewModel
import app.session.EventObserver
import app.session.Resource
import jp.co.weltalin.yconnect.YJLoginManager

class SwitchAccountActivity : AppCompatActivity() {

    private val loginManager: YJLoginManager = YJLoginManager.getInstance()
    private lateinit var viewModel: SwitchAccountViewModel
    private var dialog: ProgressDialogFragment? = null

    val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model survives configuration changes, so a recreated activity observes the same
        // switch that is already running.
        viewModel = ViewModelProvider(this).get(SwitchAccountViewModel::class.java)
        viewModel.loginResult.observe(this, EventObserver {
            when (it) {
                is Resource.Loading -> {
                    dialog = ProgressDialogFragment.newInstance()
                    dialog!!.arguments = Bundle().apply {
                        putString("Message", "通信中...")
                    }
                    supportFragmentManager.beginTransaction()
                        .add(dialog!!, "jp.co.weltalin.yconnect.sso.SwitchAccountActivity.dialog")
                        .commitAllowingStateLoss()
                }
                is Resource.Success -> {
                    dialog?.dismissAllowingStateLoss()
                    loginManager.getNotification()?.onLoginSuccess()
                    finish()
                }
                is Resource.Error -> {
                    dialog?.dismissAllowingStateLoss()
                    val e = it.error
                    Logger.error("SwitchAccountActivity", e.message)
                    // Only a SwitchAccountException carries a SwitchAccountError to forward; any
                    // other failure is logged and the activity closes without a notification.
                    if (e is SwitchAccountException) {
                        loginManager.getNotification()?.onLoginError(e.error)
                    }
                    finish()
                }
            }
        })

        // The switch starts only on first creation, because after recreation the retained view
        // model already holds the request.
        if (savedInstanceState == null) {
            val yid = intent.getStringExtra("EXTRA_YID")
            viewModel.switchAccount(yid)
        }
    }

    companion object
}
