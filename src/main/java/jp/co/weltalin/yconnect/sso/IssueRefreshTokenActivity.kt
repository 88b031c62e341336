/*
 * Issues a refresh token, either through a FIDO signature or through a LoginController
 * refresh-token login, and returns the outcome to the caller. On creation it reads its options
 * from the launching intent built by createIntent. It then either asks the view model whether FIDO
 * is available, or starts the refresh-token login at once. The view model's LiveData answers
 * choose between FIDO sign and refresh-token login. FIDO results come back through an
 * activity-result launcher and end in success, a fallback login, finishing, or one of three error
 * dialogs whose request codes 200, 201 and 202 are routed again in the dialog callbacks. The
 * mutable loginType field is what getLoginTypeDetail reports, so it follows whichever path ran
 * last.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.auth.ErrorDialogs
import jp.co.weltalin.yconnect.sso.fido.FidoPromotionActivity
import jp.co.weltalin.yconnect.sso.fido.FidoSignActivity
import jp.co.weltalin.yconnect.sso.fido.FidoSignException
import app.login.LoginController
import util.ConnectivityUtil
import androidx.lifecycle.Observer
import app.session.Resource

/**
 * Refresh トークンの発行
 *
 */
class IssueRefreshTokenActivity : SsoBaseActivity(), ErrorDialogFragment.Listener {
    /**
     * Issue Refresh Token Model
     */
    private var viewModel: IssueRefreshTokenViewModel? = null

    /**
     * ログインハンドラ
     */
    private var loginHandler: LoginController? = null

    /**
     * ログインタイプ
     */
    private var loginType = SSOLoginTypeDetail.REFRESH_TOKEN_LOGIN

    /**
     * サービス URL
     */
    private var serviceUrl: String? = null

    /**
     * Activity Result で結果を返すかどうか
     */
    private var isHandleActivityResult = false

    /**
     * FIDO 再認証が有効かどうか
     */
    private var fidoReauthenticationEnabled = true

    /**
     * プロンプト
     */
    private var prompt = ""

    /**
     * FIDO プロモーションが有効かどうか
     */
    private var fidoPromotionEnabled = false

    /**
     * FIDO プロモーション Activity を起動する
     */
    private fun launchFidoPromotion() {
        // serviceUrl is passed so the promotion screen can hand back a service URL; this is
        // launched only from the promotionResult observer.
        val createIntent = FidoPromotionActivity.createIntent(applicationContext, serviceUrl)
        promotionLauncher.launch(createIntent)
    }

    /**
     * プロモーションの Activity Result を取得
     */
    private val promotionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleServiceUrlResult(
            result.resultCode,
            result.data
        )
    }

    /**
     * プロモーションの結果からサービス URL を取得する
     */
    private fun handleServiceUrlResult(resultCode: Int, intent: Intent?) {
        // Only an OK result carrying a service_url string completes the login through onUrl; a
        // cancel, missing data or missing extra does nothing here.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            intent.getStringExtra("service_url")?.let {
                onUrl(it)
            }
        }
    }

    /**
     * 生体認証の Activity Result を取得
     */
    private val fidoSignLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is not checked; the outcome is read entirely from the LoginResult extra
        // in the data intent.
        handleLoginResult(it.data)
    }

    /**
     * FIDO サインの結果を処理する
     */
    private fun handleLoginResult(intent: Intent?) {
        // fromIntent yields null when the data intent is null or holds no LoginResult, for example
        // when the sign screen closes without setting a result; that case shows the sign error
        // dialog with request code 200.
        LoginResult.fromIntent(intent).let {
            if (it == null) {
                ErrorDialogs.showSignError(
                    supportFragmentManager,
                    TAG,
                    200
                )
            } else {
                when (it) {
                    is LoginResult.Success -> {
                        // A FIDO success completes like any other login, using the service URL
                        // carried in the result.
                        handleLoginSuccess(it.serviceUrl)
                    }

                    is LoginResult.Failure -> {
                        // A failure whose error is not a FidoSignException, including a null
                        // error, gets the generic sign error dialog and returns.
                        val fidoSignException = it.error as? FidoSignException
                        if (fidoSignException == null) {
                            ErrorDialogs.showSignError(
                                supportFragmentManager,
                                TAG,
                                200
                            )
                            return
                        }
                        when {
                            // The flags are tested in this order, so an exception matching several
                            // of them takes the first branch.
                            fidoSignException.isKeyIdNotFound -> {
                                // キー ID が見つからないためリフレッシュトークンログイン
                                startRefreshTokenLogin()
                            }
                            fidoSignException.isSignCancelError -> {
                                // 生体認証キャンセル
                                finish()
                            }
                            // Request code 201; both onPositiveClick and onDialogCancel finish the
                            // activity for it.
                            fidoSignException.isSignTimeoutError -> {
                                // タイムアウトエラー
                                // リトライダイアログを表示
                                ErrorDialogs.showRetryError(
                                    supportFragmentManager,
                                    TAG,
                                    201
                                )
                            }
                            // Request code 202; its positive button falls back to the
                            // refresh-token login.
                            fidoSignException.isLifecycleError -> {
                                // ライフサイクルエラー
                                ErrorDialogs.showReadCredentialError(
                                    supportFragmentManager,
                                    TAG,
                                    202
                                )
                            }
                            else -> {
                                // 上記に当てはまらないエラーについては、エラーダイアログを表示
                                ErrorDialogs.showSignError(
                                    supportFragmentManager,
                                    TAG,
                                    200
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the base class handles the controller's success. The promotion check is only
     * requested here, and its answer arrives through the promotionResult observer registered in
     * onPostCreate.
     */
    override fun onSuccess() {
        super.onSuccess()
        // promptがlogin(明示的なログイン)のみ表示
        if (fidoPromotionEnabled && prompt == "login") {
            // viewModel is set in onPostCreate before any login is started, so it is present by
            // the time a login callback runs.
            viewModel!!.shouldDisPlayFidoPromotion(applicationContext)
        }
    }

    /**
     * Every controller error goes to handleLoginError, which either returns a Failure result or
     * finishes through the base class.
     */
    override fun onError(e: YJLoginException) {
        handleLoginError(e)
    }

    /**
     * Passing null means a caller using activity results receives a Success with no service URL.
     */
    override fun onSuccessWithoutUrl() {
        // onSuccessWithoutUrl reports success with no service URL.
        handleLoginSuccess(null)
    }

    /**
     * リフレッシュトークンを発行
     */
    private fun startRefreshTokenLogin() {
        // Reset here because a FIDO attempt may have set loginType to FIDO before falling back to
        // this path.
        loginType = SSOLoginTypeDetail.REFRESH_TOKEN_LOGIN
        // A new controller is created on every call, including retries from the dialogs, and it
        // replaces loginHandler so onKeyUp always works on the latest controller's WebView.
        LoginController(this, this, prompt, loginType).also {
            loginHandler = it
            // serviceUrl may be null when the caller gave none.
            it.setAdditionalParam(serviceUrl)
            it.startLogin()
        }
    }

    /**
     * URL を開く
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets the page open in its own task even though onNegativeClick has already
        // finished this activity; MULTIPLE_TASK makes the launch start a new task rather than
        // reuse an existing one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        startActivity(intent)
    }

    /**
     * 生体認証のリクエストを実行
     */
    private fun startFidoSign() {
        // Set before launch so getLoginTypeDetail reports FIDO while the sign screen runs.
        loginType = SSOLoginTypeDetail.FIDO
        val createIntent = FidoSignActivity.createIntent(applicationContext, serviceUrl, true, prompt)
        fidoSignLauncher.launch(createIntent)
    }

    /**
     * A back press first steps back through the login WebView's history; the default handling runs
     * only when there is no WebView or no earlier page.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        loginHandler?.getWebView()?.apply {
            if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
                goBack()
                return true
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Both observers are attached before the availability check is requested, so its posted answer
     * reaches them.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // ViewModel を取得
        viewModel = ViewModelProvider(this).get(IssueRefreshTokenViewModel::class.java)
        // Only a successful true answer launches the promotion; false or any other Resource state
        // leaves the flow as it is.
        viewModel!!.promotionResult.observe(this, Observer<Resource<Boolean>> {
            if (it is Resource.Success && it.data) {
                launchFidoPromotion()
            }
        })
        // Any Resource that is not a Success is handled the same as "not available" and falls back
        // to the refresh-token login.
        viewModel!!.fidoAvailableResult.observe(this, Observer<Resource<Boolean>> {
            if (it is Resource.Success) {
                if (it.data) {
                    // The loading indicator is hidden only on the FIDO path, before the sign
                    // screen takes over.
                    hideLoading()
                    startFidoSign()
                } else {
                    startRefreshTokenLogin()
                }
            } else {
                startRefreshTokenLogin()
            }
        })

        // intent から値を取得
        serviceUrl = intent.getStringExtra("service_url")
        // These keys must match the ones createIntent writes. A missing boolean extra reads as
        // false, even where the field's initial value is true.
        isHandleActivityResult = intent.getBooleanExtra("is_handle_activity_result", false)
        fidoReauthenticationEnabled =
            intent.getBooleanExtra("fido_reauthentication_enabled", false)
        // A missing prompt becomes empty, so the "login" check in onSuccess fails and no promotion
        // is offered.
        prompt = intent.getStringExtra("prompt") ?: ""
        fidoPromotionEnabled = intent.getBooleanExtra("fido_promotion_enabled", false)

        if (fidoReauthenticationEnabled) {
            // FIDO の再認証を行う場合は FIDO が有効か検証
            viewModel!!.mayVerifyForFidoAvailable(applicationContext)
        } else {
            // そのままリフレッシュトークンログインを開始
            startRefreshTokenLogin()
        }
    }

    /**
     * Writes the same keys and values that createIntent puts in the launching intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("service_url", serviceUrl)
        outState.putBoolean("is_handle_activity_result", isHandleActivityResult)
        outState.putBoolean("fido_reauthentication_enabled", fidoReauthenticationEnabled)
        outState.putString("prompt", prompt)
        outState.putBoolean("fido_promotion_enabled", fidoPromotionEnabled)
    }

    /**
     * When the caller asked for an activity result, a Success LoginResult is returned through
     * LoginResult.finishWithSuccess; otherwise the base class's finishLoginWithMessage ends the
     * flow with the URL.
     */
    private fun handleLoginSuccess(startServiceUrl: String?) {
        if (isHandleActivityResult) {
            LoginResult.finishWithSuccess(this, startServiceUrl)
        } else {
            finishLoginWithMessage(true, true, startServiceUrl)
        }
    }

    /**
     * Mirrors handleLoginSuccess. It returns a Failure LoginResult to an activity-result caller;
     * otherwise the base class's finishLogin ends the flow.
     */
    private fun handleLoginError(error: Throwable?) {
        if (isHandleActivityResult) {
            LoginResult.finishWithFailure(this, error)
        } else {
            finishLogin(true, false)
        }
    }

    /**
     * Both the controller's URL callback and the promotion result end here.
     */
    override fun onUrl(serviceUrl: String) {
        handleLoginSuccess(serviceUrl)
    }

    /**
     * Request codes are the ones given to ErrorDialogs in handleLoginResult. Codes 200 (sign
     * error) and 202 (credential read error) retry with the refresh-token login; 201 (timeout)
     * finishes.
     */
    override fun onPositiveClick(errorDialogFragment: ErrorDialogFragment) {
        super.onPositiveClick(errorDialogFragment)
        when (errorDialogFragment.errorDialogConfig.requestCode) {
            200 -> {
                // リフレッシュトークンログイン
                startRefreshTokenLogin()
            }
            201 -> {
                // 終了
                finish()
            }
            202 -> {
                // リフレッシュトークンログイン
                startRefreshTokenLogin()
            }
        }
    }

    override fun onNegativeClick(errorDialogFragment: ErrorDialogFragment) {
        super.onNegativeClick(errorDialogFragment)
        // Only the sign error dialog (200) has a negative action, which opens a support page. The
        // page depends on ConnectivityUtil.isTablet.
        if (errorDialogFragment.errorDialogConfig.requestCode == 200) {
            val url = if (ConnectivityUtil.isTablet(applicationContext)) {
                "https://support.yahoo-net.jp/PccLogin/s/article/H000013518"
            } else {
                "https://support.yahoo-net.jp/SccLogin/s/article/H000013518"
            }
            // The activity is finished first; the page is then opened through openUrl's new-task
            // launch.
            finish()
            // サポートページを開く
            openUrl(url)
        }
    }

    /**
     * Cancelling any of the three dialogs finishes the activity; other request codes are left to
     * the base class.
     */
    override fun onDialogCancel(errorDialogFragment: ErrorDialogFragment) {
        super.onDialogCancel(errorDialogFragment)
        when (errorDialogFragment.errorDialogConfig.requestCode) {
            200 -> {
                // ログインキャンセル
                finish()
            }
            201 -> {
                // ログインキャンセル
                finish()
            }
            202 -> {
                // ログインキャンセル
                finish()
            }
        }
    }

    /**
     * Reports FIDO while a sign attempt is the latest path, and REFRESH_TOKEN_LOGIN after any
     * refresh-token start.
     */
    override fun getLoginTypeDetail(): SSOLoginTypeDetail {
        return loginType
    }

    companion object {
        /**
         * Used as the fragment tag for every error dialog shown here.
         */
        private val TAG = IssueRefreshTokenActivity::class.java.simpleName
        /**
         * [IssueRefreshTokenActivity] を作成します。
         *
         * @param context Context
         * @param serviceUrl サービス URL
         * @param isHandleActivityResult Activity Result で結果を返すかどうか
         * @param fidoReauthenticationEnabled FIDO 再認証を行うかどうか
         * @param prompt プロンプト
         * @param fidoPromotionEnabled FIDO プロモーションを表示するかどうか
         * @return [IssueRefreshTokenActivity] の Intent
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            serviceUrl: String?,
            isHandleActivityResult: Boolean,
            fidoReauthenticationEnabled: Boolean,
            prompt: String = "",
            fidoPromotionEnabled: Boolean = false,
        ): Intent {
            // Keys must match those read in onPostCreate. prompt defaults to empty and promotion
            // to off. Without @JvmOverloads, Java callers of this @JvmStatic method must pass all
            // six arguments.
            return Intent(context, IssueRefreshTokenActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
                putExtra("is_handle_activity_result", isHandleActivityResult)
                putExtra("fido_reauthentication_enabled", fidoReauthenticationEnabled)
                putExtra("prompt", prompt)
                putExtra("fido_promotion_enabled", fidoPromotionEnabled)
            }
        }
    }
}
