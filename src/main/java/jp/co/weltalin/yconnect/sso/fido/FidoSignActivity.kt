/*
 * Runs a FIDO sign-in and reports its outcome. On first creation it asks FidoSignViewModel for a
 * pending intent, using the session id, service cookie, client id and service URL, and launches it
 * for a result. That result goes back to the view model's sign, and a URI from signUri is handed
 * to LoginController. The overridden callbacks onUrl, onSuccessWithoutUrl and onError end the
 * activity through handleSignSuccess or handleError, and isHandleActivityResult picks which
 * finishing path they use. awaitingFidoResult is set when the FIDO screen opens and cleared when
 * its result arrives, and it is saved so a recreated activity can tell whether that screen was
 * still open.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.helpers.Logger
import app.helpers.TimeUtils
import app.login.LoadingDialogController
import app.login.LoginController
import app.security.CookieHelper
import androidx.lifecycle.Observer
import app.session.Resource
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.ErrorDialogFragment
import jp.co.weltalin.yconnect.sso.LoginResult
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.SsoBaseActivity
import jp.co.weltalin.yconnect.sso.YJLoginException

class FidoSignActivity: SsoBaseActivity(), ErrorDialogFragment.Listener {
    private var viewModel: FidoSignViewModel? = null

    private var progress: LoadingDialogController? = null
    private var serviceUrl: String? = null
    /**
     * When true, the outcome goes to the caller through LoginResult; when false, finishLogin or
     * finishLoginWithMessage ends the flow.
     */
    private var isHandleActivityResult = false
    private val loginManager = YJLoginManager.getInstance()
    private var prompt = "login"
    /**
     * Set only in startIntentSender and cleared in onActivityResult; it is saved with the instance
     * state for onCreate to read after recreation.
     */
    private var awaitingFidoResult = false

    companion object {
        private val TAG = FidoSignActivity::class.java.simpleName
        /**
         * One code ties together the launch in startIntentSender, the check in onActivityResult
         * and the finishActivity call in onCreate.
         */
        private const val REQUEST_CODE = 100
        
        /**
         * These extra keys are the same ones onCreate reads and onSaveInstanceState writes, so
         * renaming one means changing all three places.
         */
        fun createIntent(
            context: Context, 
            serviceUrl: String?, 
            isHandleActivityResult: Boolean = false,
            prompt: String = "login"
        ): Intent {
            return Intent(context, FidoSignActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
                putExtra("is_handle_activity_result", isHandleActivityResult)
                putExtra("prompt", prompt)
            }
        }
    }

    override fun getLoginTypeDetail(): SSOLoginTypeDetail =
        SSOLoginTypeDetail.FIDO

    override fun sendLoadingMessage() {
        progress?.showDialog()
    }

    override fun onError(e: YJLoginException) {
        progress?.dismissDialog()
        handleError(e)
    }

    override fun onUrl(serviceUrl: String) {
        progress?.dismissDialog()
        // Success writes 0 to the FIDO log, whereas handleError writes the current seconds for a
        // not-allowed sign error.
        FidoUtil.updateAndShareFidoLog(applicationContext, 0)
        handleSignSuccess(serviceUrl)
    }

    /**
     * A login without a service URL is reported as success with a null URL.
     */
    override fun onSuccessWithoutUrl() {
        progress?.dismissDialog()
        FidoUtil.updateAndShareFidoLog(applicationContext, 0)
        handleSignSuccess(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are left to the superclass call above.
        if (requestCode == REQUEST_CODE) {
            // Cleared before handling, so a later state save no longer marks the FIDO screen as
            // open.
            awaitingFidoResult = false
            handleFidoResult(resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation, viewModel and progress stay null, so a late FIDO result reaches
        // handleFidoResult with no view model. Without an open FIDO screen the failure is
        // reported at once.
        if (savedInstanceState != null) {
            serviceUrl = savedInstanceState.getString("service_url")
            isHandleActivityResult = savedInstanceState.getBoolean("is_handle_activity_result")
            prompt = savedInstanceState.getString("prompt")?: "login"
            // Recreated: the pending FIDO request is not resumed
            if (savedInstanceState.getBoolean("awaiting_fido_result")) {
                // finishActivity closes the FIDO screen started with REQUEST_CODE; this activity
                // itself is not finished on this branch.
                finishActivity(REQUEST_CODE)
            } else {
                handleError(FidoSignException(FidoSignError.LIFECYCLE_ERROR))
            }
            // Returning here skips view model setup and the pending-intent request, so recreation
            // never starts a second sign-in.
            return
        }

        this.viewModel = ViewModelProvider(this).get(FidoSignViewModel::class.java)
        this.progress = LoadingDialogController(this, TAG)
        this.serviceUrl = intent.getStringExtra("service_url")
        this.isHandleActivityResult = intent.getBooleanExtra("is_handle_activity_result", false)
        this.prompt = intent.getStringExtra("prompt")?: "login"

        // Loading shows the dialog; Success dismisses it and launches the FIDO screen; Error logs
        // and ends through handleError.
        this.viewModel!!.signPendingIntent.observe(this, Observer { it: Resource<PendingIntent> ->
            if (it is Resource.Loading) {
                this.progress?.showDialog()
            }

            if (it is Resource.Success) {
                this.progress?.dismissDialog()
                startIntentSender(it.data)
            }

            if (it is Resource.Error) {
                Logger.error(TAG, it.error.message)
                this.progress?.dismissDialog()
                handleError(it.error)
            }
        })

        // Success leaves the dialog up while LoginController loads the URI; onUrl,
        // onSuccessWithoutUrl and onError dismiss it later.
        this.viewModel!!.signUri.observe(this, Observer { it: Resource<Uri> ->
            if (it is Resource.Loading) {
                this.progress?.showDialog()
            }

            if (it is Resource.Success) {
                startSignRequest(it.data)
            }

            if (it is Resource.Error) {
                Logger.error(TAG, it.error.message)
                this.progress?.dismissDialog()
                handleError(it.error)
            }
        })

        // getClientId() must be non-null or the !! throws before any request is made; serviceUrl
        // may be null.
        viewModel!!.getSignPendingIntent(
            applicationContext, 
            loginManager.getCurrentSessionId(applicationContext),
            CookieHelper.getServiceCookie(applicationContext),
            loginManager.getClientId()!!,
            serviceUrl
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("service_url", serviceUrl)
        outState.putBoolean("is_handle_activity_result", isHandleActivityResult)
        outState.putString("prompt", prompt)
        outState.putBoolean("awaiting_fido_result", awaitingFidoResult)
    }

    /**
     * A null viewModel means the activity was recreated, so the result cannot be signed and the
     * flow ends with LIFECYCLE_ERROR.
     */
    private fun handleFidoResult(resultCode: Int, data: Intent?) {
        Logger.info(TAG, "The result was returned from FIDO API")
        if (viewModel == null) {
            val errorMessage = FidoSignException(FidoSignError.LIFECYCLE_ERROR).message
            Logger.error(TAG, errorMessage)
            handleError(FidoSignException(FidoSignError.LIFECYCLE_ERROR))
            return
        }

        // resultCode and data are passed on as received, whether the user finished or cancelled
        // the FIDO screen.
        viewModel!!.sign(
            loginManager.getClientId()!!,
            CookieHelper.getServiceCookie(applicationContext),
            resultCode, 
            data
        )
    }

    /**
     * Only SIGN_NOT_ALLOWED_ERROR stamps the FIDO log with the current time; every error then ends
     * the activity, through LoginResult failure or finishLogin(true, false).
     */
    private fun handleError(e : Throwable) {
        if (e is FidoSignException && e.isSignNotAllowedError) {
            FidoUtil.updateAndShareFidoLog(applicationContext, TimeUtils.nowSeconds())
        }
        if (isHandleActivityResult) {
            LoginResult.finishWithFailure(this, e)
        } else {
            this.finishLogin(true, false)
        }
    }

    /**
     * url is null when the login succeeded without a service URL.
     */
    private fun handleSignSuccess(url: String?) {
        if (isHandleActivityResult) {
            LoginResult.finishWithSuccess(this, url)
        } else {
            this.finishLoginWithMessage(true, true, url)
        }
    }

    /**
     * The flag is set before launching, so a state save between launch and result records the FIDO
     * screen as open.
     */
    private fun startIntentSender(intent: PendingIntent) {
        awaitingFidoResult = true
        // No fill-in intent and no flag masks or values are passed.
        startIntentSenderForResult(intent.intentSender, REQUEST_CODE, null, 0, 0, 0)
    }

    private fun startSignRequest(uri: Uri) {
        // The request is made with "none" and the FIDO login type detail.
        LoginController(this, this, "none", loginTypeDetail).loadAuthUri(uri)
    }
}
