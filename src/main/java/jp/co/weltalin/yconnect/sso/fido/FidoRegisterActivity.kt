/*
 * Runs FIDO device registration as one screen flow. On a fresh start the view model fetches a
 * PendingIntent, which is launched for a result. That result goes back to the view model's
 * register call, and the Uri it produces is loaded by LoginController. LoginController then calls
 * back into onUrl, onSuccessWithoutUrl or onError, and each of these ends the activity.
 * serviceUrl, isHandleActivityResult and awaitingPicker are saved across recreation.
 * isHandleActivityResult picks whether the outcome goes back through LoginResult or through
 * finishLogin.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.helpers.Logger
import app.login.LoadingDialogController
import app.login.LoginController
import app.security.CookieHelper
import androidx.lifecycle.Observer
import app.session.Resource
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.LoginResult
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.SsoBaseActivity
import jp.co.weltalin.yconnect.sso.YJLoginException

class FidoRegisterActivity : SsoBaseActivity() {

    /**
     * Stays null after recreation, and onFidoResult reads null as a lifecycle error.
     */
    private var viewModel: FidoRegisterViewModel? = null
    private var loadingIndicator: LoadingDialogController? = null
    private var serviceUrl: String? = null
    private var isHandleActivityResult: Boolean = false
    /**
     * True from the picker launch until its result arrives. It is saved so that a recreated
     * activity knows whether a picker is still open.
     */
    private var awaitingPicker = false

    private val loginManager: YJLoginManager = YJLoginManager.getInstance()

    override fun sendLoadingMessage() {
        loadingIndicator?.showDialog()
    }

    override fun onError(exception: YJLoginException) {
        loadingIndicator?.dismissDialog()
        handleError(exception)
    }

    override fun onSuccessWithoutUrl() {
        loadingIndicator?.dismissDialog()
        // Uses the same log update as onUrl and as invalid-state errors in handleError.
        FidoUtil.updateAndShareFidoLog(applicationContext, 0L)
        completeRegistration(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the picker's request code are handled. The flag is cleared before the
        // result is forwarded.
        if (requestCode == PICKER_REQUEST_CODE) {
            awaitingPicker = false
            onFidoResult(resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the flow is not restarted. The picker is closed and viewModel and
        // loadingIndicator stay null, so any later picker result is reported as LIFECYCLE_ERROR by
        // onFidoResult. Without an open picker it is reported at once.
        if (savedInstanceState != null) {
            serviceUrl = savedInstanceState.getString(SERVICE_URL_KEY)
            isHandleActivityResult =
                savedInstanceState.getBoolean(IS_HANDLE_ACTIVITY_RESULT_KEY)
            if (savedInstanceState.getBoolean(AWAITING_PICKER_KEY)) {
                // Closes the picker started under this request code. Its result then reaches
                // onFidoResult while viewModel is null.
                finishActivity(PICKER_REQUEST_CODE)
            } else {
                handleError(FidoRegisterException(FidoRegisterError.LIFECYCLE_ERROR))
            }
            return
        }
        viewModel = ViewModelProvider(this).get(FidoRegisterViewModel::class.java)
        loadingIndicator = LoadingDialogController(this, TAG)
        serviceUrl = intent.getStringExtra(SERVICE_URL_KEY)
        isHandleActivityResult = intent.getBooleanExtra(IS_HANDLE_ACTIVITY_RESULT_KEY, false)
        // Loading shows the dialog, Success hands the PendingIntent to the picker, and Error ends
        // the flow through handleError.
        viewModel!!.registerPendingIntentLiveData.observe(this, Observer { resource: Resource<PendingIntent> ->
            when (resource) {
                is Resource.Loading -> {
                    loadingIndicator?.showDialog()
                }
                is Resource.Success -> {
                    loadingIndicator?.dismissDialog()
                    startIntentSender(resource.data)
                }
                is Resource.Error -> {
                    Logger.error(TAG, resource.error.message)
                    loadingIndicator?.dismissDialog()
                    handleError(resource.error)
                }
            }
        })
        // Loaded keeps the dialog showing while LoginController continues. onUrl, onSuccessWithoutUrl or
        // onError dismiss it.
        viewModel!!.registerResultLiveData.observe(this, Observer { resource: Resource<Uri> ->
            when (resource) {
                is Resource.Loading -> {
                    loadingIndicator?.showDialog()
                }
                is Resource.Success -> {
                    startUriFlow(resource.data)
                }
                is Resource.Error -> {
                    Logger.error(TAG, resource.error.message)
                    loadingIndicator?.dismissDialog()
                    handleError(resource.error)
                }
            }
        })
        // Starts the flow and needs a client id to be set, because the !! on getClientId() throws
        // when it returns null.
        viewModel!!
                .fetchRegisterPendingIntent(
                        applicationContext,
                        loginManager.getCurrentSessionId(this as Context),
                        CookieHelper.getServiceCookie(this as Context),
                        loginManager.getClientId()!!,
                        serviceUrl
                )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SERVICE_URL_KEY, serviceUrl)
        outState.putBoolean(IS_HANDLE_ACTIVITY_RESULT_KEY, isHandleActivityResult)
        outState.putBoolean(AWAITING_PICKER_KEY, awaitingPicker)
    }

    override fun onUrl(serviceUrl: String) {
        loadingIndicator?.dismissDialog()
        FidoUtil.updateAndShareFidoLog(applicationContext, 0L)
        completeRegistration(serviceUrl)
    }

    private fun startUriFlow(uri: Uri?) {
        // LoginController receives this activity in both of its first two arguments, and its
        // outcome comes back through the overridden callbacks.
        LoginController(this, this, "none", getLoginTypeDetail()).loadAuthUri(uri)
    }

    /**
     * Invalid-state registration errors also trigger the log update before the activity finishes.
     */
    private fun handleError(exception: Throwable) {
        if (exception is FidoRegisterException) {
            if (exception.isRegisterInvalidState) {
                FidoUtil.updateAndShareFidoLog(
                        applicationContext,
                        0L
                )
            }
        }
        // For example, createIntent(context, url, true) sends the exception back through
        // LoginResult.finishWithFailure. With false, the activity calls finishLogin(true, false)
        // instead.
        if (isHandleActivityResult) {
            LoginResult.finishWithFailure(this, exception)
        } else {
            finishLogin(true, false)
        }
    }

    /**
     * Routes results the same way handleError does. url is null when reached from
     * onSuccessWithoutUrl.
     */
    private fun completeRegistration(url: String?) {
        if (isHandleActivityResult) {
            LoginResult.finishWithSuccess(this, url)
        } else {
            finishLoginWithMessage(true, true, url)
        }
    }

    override fun getLoginTypeDetail(): SSOLoginTypeDetail? = SSOLoginTypeDetail.FIDO

    /**
     * Called only for results carrying the picker request code. resultCode and intent are passed
     * unchanged to the view model.
     */
    private fun onFidoResult(resultCode: Int, intent: Intent?) {
        Logger.info(TAG, "The result was returned from FIDO API")
        val model = viewModel
        if (model == null) {
            val exception =
                    FidoRegisterException(
                            FidoRegisterError.LIFECYCLE_ERROR
                    )
            Logger.error(TAG, exception.message)
            handleError(exception)
        } else {
            model.register(
                    loginManager.getClientId()!!,
                    CookieHelper.getServiceCookie(applicationContext),
                    resultCode,
                    intent
            )
        }
    }

    private fun startIntentSender(data: PendingIntent) {
        // Set before launching, so a state save made while the picker is open records it.
        awaitingPicker = true
        startIntentSenderForResult(data.intentSender, PICKER_REQUEST_CODE, null, 0, 0, 0)
    }

    companion object {
        private val TAG = FidoRegisterActivity::class.java.simpleName

        /**
         * Shared by startIntentSender, onActivityResult and finishActivity, so all three must use
         * this same value.
         */
        private const val PICKER_REQUEST_CODE = 100
        private const val SERVICE_URL_KEY = "service_url"
        private const val IS_HANDLE_ACTIVITY_RESULT_KEY = "is_handle_activity_result"
        private const val AWAITING_PICKER_KEY = "awaiting_picker"

        /**
         * Builds the launch intent. onCreate reads its two extras only on a fresh start, and
         * afterwards they come from the saved state.
         */
        fun createIntent(
                context: Context,
                serviceUrl: String?,
                isHandleActivityResult: Boolean
        ): Intent {
            val intent = Intent(context, FidoRegisterActivity::class.java)
            intent.putExtra(SERVICE_URL_KEY, serviceUrl)
            intent.putExtra(IS_HANDLE_ACTIVITY_RESULT_KEY, isHandleActivityResult)
            return intent
        }
    }
}
