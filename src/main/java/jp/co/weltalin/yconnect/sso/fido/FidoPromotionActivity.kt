/*
 * Shows a FIDO registration promotion screen and reacts to how registration ends. onPostCreate
 * records the promotion time, installs the promotion fragment and observes the view model, and a
 * service URL it fetches leads to the result fragment. Registration results arrive through
 * registerLauncher. A failure that needs a fresh login goes through issueTokenLauncher to
 * IssueRefreshTokenActivity, and if that succeeds, registration is launched again. An
 * invalid-state failure that has a session asks the view model for a service URL instead, and
 * other failures pick an error dialog by request code.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthResultFragment
import app.auth.ErrorDialogs
import app.auth.PromotionFragment
import app.helpers.TimeUtils
import resources.IdRes
import resources.LayoutIds
import app.security.CookieHelper
import app.security.TokenStore
import app.session.EventObserver
import app.session.Resource
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.IssueRefreshTokenActivity
import jp.co.weltalin.yconnect.sso.LoginResult

class FidoPromotionActivity : AppCompatActivity(LayoutIds.activity_fido_promotion) {

    private var serviceUrl: String? = null
    private var loginManager: YJLoginManager? = null
    private var viewModel: FidoPromotionViewModel? = null

    val viewCache = mutableMapOf<Int, View>()

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This is read once here, but the retry paths read the extra again from this.intent rather
        // than from this field.
        serviceUrl = intent.getStringExtra("service_url")
        loginManager = YJLoginManager.getInstance()
        viewModel = ViewModelProvider(this).get(FidoPromotionViewModel::class.java)
        viewModel!!.result.observe(this, EventObserver {
            when (it) {
                is Resource.Success -> {
                    showSuccessFragment(it.data)
                }
                is Resource.Error -> {
                    // Any failed fetch from the view model shows the generic register error with
                    // request code 200.
                    ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
                }
            }
        })
        // This runs on every onPostCreate, including recreation, so the stored promotion time and
        // the promotion fragment are refreshed each time.
        FidoUtil.updateAndShareFidoLog(applicationContext, lastPromotionTime = TimeUtils.nowSeconds())
        showPromotionFragment(serviceUrl)
    }

    /**
     * The launchers are property initializers, so they are registered before the activity starts,
     * as the Activity Result API requires; the result code is ignored here and only the returned
     * intent is read.
     */
    val registerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        handleLoginResult(it.data)
    }

    private val issueTokenLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        handleIssueTokenResult(it.resultCode, it.data)
    }

    private fun showPromotionFragment(serviceUrl: String?) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(IdRes.container, PromotionFragment.newInstance(serviceUrl))
            .commit()
    }

    private fun showSuccessFragment(serviceUrl: String?) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(IdRes.container, AuthResultFragment.newInstance(serviceUrl))
            .commit()
    }

    private fun handleLoginResult(intent: Intent?) {
        val result = LoginResult.fromIntent(intent)
        if (result == null) {
            ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
            return
        }
        when (result) {
            is LoginResult.Success -> {
                showSuccessFragment(result.serviceUrl)
            }
            is LoginResult.Failure -> {
                val error = result.error
                if (error is FidoRegisterException) {
                    handleRegisterError(error)
                } else {
                    ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
                }
            }
        }
    }

    private fun handleIssueTokenResult(resultCode: Int, intent: Intent?) {
        when (resultCode) {
            // Any other result code, such as a cancel, ends the flow silently without a dialog.
            Activity.RESULT_OK -> {
                val result = LoginResult.fromIntent(intent)
                if (result == null) {
                    ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
                    return
                }
                when (result) {
                    is LoginResult.Success -> {
                        // After a fresh token is issued, registration is retried with the original
                        // service URL. Its result comes back through registerLauncher, so a
                        // repeated login-related failure loops through this path again.
                        val registerIntent = FidoRegisterActivity.createIntent(
                            applicationContext,
                            this.intent.getStringExtra("service_url"),
                            isHandleActivityResult = true
                        )
                        registerLauncher.launch(registerIntent)
                    }
                    is LoginResult.Failure -> {
                        ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
                    }
                }
            }
            else -> return
        }
    }

    private fun handleRegisterError(e: FidoRegisterException) {
        // The branches are tested in order and the first true flag wins, so an exception with
        // several flags takes the earliest case; for example, invalid state wins over
        // login-related.
        when {
            e.isRegisterInvalidState -> {
                val session = e.session
                // Without a session, the invalid-state case shows nothing.
                if (session != null) {
                    // This requires the login manager to have a custom URI scheme, since the !!
                    // throws if it is null; the access token is passed as state.
                    viewModel!!.fetchServiceUrl(
                        session = session,
                        state = TokenStore.getAccessToken(),
                        scheme = loginManager!!.getCustomUriScheme()!!,
                        yahooCookie = CookieHelper.getServiceCookie(this)
                    )
                }
            }
            // A new refresh token is obtained first, and handleIssueTokenResult resumes
            // registration afterwards.
            e.isLoginRelated -> {
                val intent = IssueRefreshTokenActivity.createIntent(
                    applicationContext,
                    this.intent.getStringExtra("service_url"),
                    true,
                    false,
                    "login"
                )
                issueTokenLauncher.launch(intent)
            }
            e.isRegisterCancel -> {
                // キャンセル時は何もしない
            }
            // Request code 200 is shared with the generic register error, while 201 to 203 each
            // belong to one of the remaining dialogs.
            e.isLimitOver -> {
                ErrorDialogs.showEndpointLimitError(
                    supportFragmentManager,
                    TAG,
                    200
                )
            }
            e.isNotAvailable -> {
                ErrorDialogs.showBiometricSetupError(
                    supportFragmentManager,
                    TAG,
                    201
                )
            }
            e.isRegisterTimeout -> {
                ErrorDialogs.showRetryError(supportFragmentManager, TAG, 202)
            }
            e.isLifecycleError -> {
                ErrorDialogs.showReadCredentialError(
                    supportFragmentManager,
                    TAG,
                    203
                )
            }
            else -> {
                ErrorDialogs.showRegisterError(supportFragmentManager, TAG, 200)
            }
        }
    }

    companion object {
        private val TAG = FidoPromotionActivity::class.java.simpleName

        /**
         * The service URL travels as the service_url extra and may be null.
         */
        fun createIntent(context: Context, serviceUrl: String?): Intent {
            return Intent(context, FidoPromotionActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
            }
        }
    }
}
