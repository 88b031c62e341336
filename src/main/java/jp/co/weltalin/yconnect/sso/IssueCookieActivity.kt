/*
 * Runs a cookie issuance through IssueCookieViewModel and mirrors its result. Loading adds a
 * progress dialog, while Success or Error dismisses it, reports the outcome through
 * loginManager.notification and finishes the activity. The activity sets no layout of its own, and
 * the ViewModel holds the request across recreation.
 */
package jp.co.weltalin.yconnect.sso

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.helpers.Logger
import jp.co.weltalin.yconnect.YJLoginManager
import app.login.IssueCookieViewModel
import app.login.ProgressDialogFragment
import androidx.lifecycle.Observer
import app.session.Resource

class IssueCookieActivity : AppCompatActivity() {
    private lateinit var viewModel: IssueCookieViewModel
    private val loginManager: YJLoginManager = YJLoginManager.getInstance()
    private var dialog: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(IssueCookieViewModel::class.java).apply {
            result.observe(this@IssueCookieActivity, Observer {
                when (it) {
                    is Resource.Loading -> {
                        // A new progress fragment is made for every Loading value, replacing the
                        // previous reference held in dialog.
                        dialog = ProgressDialogFragment.newInstance().apply {
                            arguments = Bundle().apply {
                                putString("Message", "通信中...")
                            }
                        }
                        dialog?.let { dialog ->
                            supportFragmentManager.beginTransaction().add(dialog, "jp.co.weltalin.yconnect.sso.IssueCookieActivity.dialog").commitAllowingStateLoss()
                        }
                    }
                    is Resource.Success -> {
                        dialog?.dismissAllowingStateLoss()
                        loginManager.notification?.onIssueCookieSuccess()
                        finish()
                    }
                    is Resource.Error -> {
                        dialog?.dismissAllowingStateLoss()
                        val exception = it.error
                        Logger.error("IssueCookieActivity", exception.message)

                        // Only IssueCookieException carries an IssueCookieError. Any other error
                        // is logged and the activity finishes with no failure callback.
                        if (exception is IssueCookieException) {
                            loginManager.notification?.onIssueCookieFailure(exception.error)
                        }
                        finish()
                    }
                }
            })
        }
        // Starts the request only on first creation. After a configuration change the retained
        // ViewModel still owns the running request, so calling again would start a second one.
        if (savedInstanceState == null) {
            viewModel.issueCookieAsync()
        }
    }

    companion object {
    }
}
