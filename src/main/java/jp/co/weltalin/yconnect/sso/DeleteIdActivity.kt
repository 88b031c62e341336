/*
 * Hosts a WebView that shows a support page and leads the user through deleting their ID. Login,
 * signup and logout links are passed to YJLoginManager intents instead of being loaded. onCreate
 * clears the manager's shared LiveData and then observes it, so login and logout results come back
 * as events routed to onUrl, onSuccessWithoutUrl and onLogoutResult. The WebViewClient sends each
 * navigation through handleUrl, which picks the action by URL shape. startLogout sets
 * logoutStarted, and onLogoutResult then shows the completion page instead of closing. An optional
 * DeleteIdBlockLoginDialogInfo from the intent makes some login and logout links show a blocking
 * dialog instead.
 */
package jp.co.weltalin.yconnect.sso

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.MutableLiveData
import java.util.regex.Pattern
import jp.co.weltalin.yconnect.YJLoginManager
import app.login.SslErrorPolicy
import jp.co.weltalin.android.ybackup.R
import app.security.CookieHelper
import util.ConnectivityUtil
import util.LoginUrl

class DeleteIdActivity: SsoBaseActivity(), ErrorDialogFragment.Listener {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Set by startLogout and never cleared. It makes onLogoutResult load the completion page, and
     * it stops handleUrl from starting logout again on that page.
     */
    private var logoutStarted = false
    /**
     * Non-null only when the start intent carries it under BLOCK_LOGIN_DIALOG_INFO_KEY; its
     * presence switches handleUrl into the blocking branches.
     */
    private var blockLoginDialogInfo: DeleteIdBlockLoginDialogInfo? = null

    override fun onSuccessWithoutUrl() {
        hideProgressBar()
    }

    override fun onError(e: YJLoginException) {
        hideProgressBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        disableUlt()

        super.onCreate(savedInstanceState)

        val view = View.inflate(this, R.layout.appsso_activity_delete_id, null)
        webView = view.findViewById<WebView>(R.id.appsso_delete_id_webview)!!
        progressBar = view.findViewById<ProgressBar>(R.id.appsso_progressbar)!!

        setContentView(view)
        setupWebView()

        val info = intent.extras?.getSerializable(BLOCK_LOGIN_DIALOG_INFO_KEY) as? DeleteIdBlockLoginDialogInfo
        blockLoginDialogInfo = info
        // The value is reset to an empty map before observing, so an event left over from earlier
        // is not replayed here; an empty map matches no branch below. If the LiveData is not
        // mutable, the reset is skipped.
        YJLoginManager.getInstance().liveData.also { liveData ->
            (liveData as? MutableLiveData<Map<String, Any>>)?.setValue(emptyMap())
        }.observe(this) {
            when (it["event"]) {
                "onLoginSuccessForWebView" -> {
                    onUrl(it["service_url"] as String)
                }
                "onLoginSuccess" -> {
                    onSuccessWithoutUrl()
                }
                "onLogoutSuccess" -> {
                    onLogoutResult(true)
                }
                "onLogoutFailure" -> {
                    onLogoutResult(false)
                }
            }
        }

        // Tablets get the PCC article and other devices the SCC one. Both count as entry pages for
        // the back key and for the login check in handleUrl.
        val url = if (ConnectivityUtil.isTablet(this)) URL_SUPPORT_PCC else URL_SUPPORT_SCC
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        destroyWebView()
        super.onDestroy()
    }

    /**
     * Back steps through WebView history only when the current page is not an entry page or the
     * completion page; otherwise the key falls through to super.onKeyUp.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                if (webView.url != URL_SUPPORT_SCC &&
                    webView.url != URL_SUPPORT_PCC &&
                        webView.url != URL_DELETE_ID_COMPLETE) {
                    webView.goBack()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()

        // resumeTimers acts on every WebView in the process, not just this one.
        webView.resumeTimers()
    }

    /**
     * A URL matching the pattern is not loaded; only the progress bar is hidden.
     */
    override fun onUrl(serviceUrl: String) {
        hideProgressBar()
        if (!isYahooUrl(serviceUrl)) {
            webView.loadUrl(serviceUrl)
        }
    }

    override fun onPositiveClick(errorDialogFragment: ErrorDialogFragment) {
        finish()
    }

    /**
     * Cancelling the block dialog keeps the user on the current page; cancelling any other error
     * dialog closes the screen, as the positive button does.
     */
    override fun onDialogCancel(errorDialogFragment: ErrorDialogFragment) {
        if (errorDialogFragment.errorDialogConfig.requestCode != REQUEST_CODE_BLOCK_LOGIN_DIALOG) {
            finish()
        }
    }

    override fun getLoginTypeDetail(): SSOLoginTypeDetail {
        return SSOLoginTypeDetail.DELETE_ID
    }

    /**
     * Stops loading and detaches the WebView from its parent before destroy(); onDestroy calls
     * this ahead of super.
     */
    private fun destroyWebView() {
        webView.stopLoading()
        webView.removeAllViews()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    /**
     * Returns true when the navigation is taken over, false to let the WebView load it. While
     * finishing, every URL is swallowed. Example: with block info set and the page showing
     * URL_SUPPORT_SCC, a login URL starts login; from any other page it shows the block dialog.
     */
    private fun handleUrl(url: String): Boolean {
        val loginUrl = LoginUrl(url)
        if (!isFinishing) {
            if (isYahooUrl(url)) {
                // A matching URL is not followed; the current page is reloaded instead.
                webView.reload()
            } else {
                if (loginUrl.isLoginUrl) {
                    if (blockLoginDialogInfo != null) {
                        // A null current URL counts as not allowed, so the block dialog is shown.
                        val isAllowedUrl = webView.url?.let { currentUrl ->
                            currentUrl in listOf(URL_SUPPORT_SCC, URL_SUPPORT_PCC)
                        } ?: false
                        if (isAllowedUrl) {
                            startLoginWithUrl(url)
                        } else {
                            showBlockLoginDialog()
                        }
                    } else {
                        startLoginWithUrl(url)
                    }
                } else if (url.startsWith("https://account.edit.weltalin.co.jp/signup")) {
                    startActivity(YJLoginManager.getInstance().getRegisterNewAccountIntent(this))
                } else if (loginUrl.isLogoutUrl) {
                    // A logout link whose .done target is the completion page is the final delete
                    // step, so logout runs at once. Any other logout link is blocked or goes
                    // through the logout dialog.
                    if(isDoneUrl(url)) {
                        startLogout()
                    } else {
                        if (blockLoginDialogInfo != null) {
                            showBlockLoginDialog()
                        } else {
                            val intent = YJLoginManager.getInstance().getLogoutDialogIntent(this, false)
                            startActivity(intent)
                        }
                    }
                } else if (url == URL_DELETE_ID_COMPLETE &&
                    !logoutStarted) {
                    startLogout()
                } else {
                    return false
                }
            }
        }
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        CookieHelper.setThirdPartyCookies(webView, true)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                SslErrorPolicy.isSslErrorIgnored(handler)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL is left to the WebView.
                return url?.let { handleUrl(it) } ?: false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@DeleteIdActivity.hideLoading()
                hideProgressBar()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showProgressBar()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures hide the WebView and raise the error dialog; failed
                // subresources are ignored.
                request?.let {
                    if (it.isForMainFrame) {
                        view?.visibility = View.GONE
                        showDefaultErrorDialog()
                    }
                }
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                request?.let {
                    // The request is only observed and still goes through super. This callback
                    // runs on a background thread, not the UI thread.
                    if (it.method == "POST" && it.url.toString() == URL_DELETE_USER_POST) {
                        // 削除ID確定ボタン押下
                        sendLoadingMessage()
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }
        with(webView.settings) {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // Fixes the starting zoom at 100 percent, alongside overview mode and wide viewport above.
        webView.setInitialScale(100)
        webView.webChromeClient = WebChromeClient()
    }

    private fun isDoneUrl(url: String): Boolean {
        // Example: ".done=https%3A%2F%2Faccount.edit.weltalin.co.jp%2Fdelete_user%2Fcomplete"
        // matches, because getQueryParameter decodes the value first.
        return Uri.parse(url).getQueryParameter(".done") == URL_DELETE_ID_COMPLETE
    }

    private fun isYahooUrl(url: String): Boolean =
        yahooUrlPattern.matcher(url).matches()

    private fun startLoginWithUrl(url: String) {
        val intent = YJLoginManager.getInstance().getAccountIntent(this, url)
        startActivity(intent)
    }

    private fun startLogout() {
        // Set before the intent starts, so the logout result event is routed to the completion
        // page; the extra tags this logout as DELETE_ID.
        logoutStarted = true
        showProgressBar()
        startActivity(YJLoginManager.getInstance().getLogoutIntent(this).apply {
            putExtra(LogoutTypeDetail::class.simpleName, LogoutTypeDetail.DELETE_ID.value)
        })
    }

    /**
     * After this screen's own logout, success and failure alike load the completion page and clear
     * the notification session. A logout not started here closes the screen on success or shows
     * the error dialog on failure.
     */
    private fun onLogoutResult(success: Boolean){
        if (logoutStarted) {
            webView.loadUrl(URL_DELETE_ID_COMPLETE)
            YJLoginManager.getInstance().getNotification()?.clearSession()
        } else {
            if (!success) {
                showDefaultErrorDialog()
            } else {
                finish()
            }
        }
    }

    private fun showBlockLoginDialog() {
        // Returns silently when no block info was passed; a missing positive title falls back to
        // OK.
        val info = blockLoginDialogInfo ?: return
        val config = ErrorDialogFragment.ErrorDialogConfig(
            REQUEST_CODE_BLOCK_LOGIN_DIALOG,
            info.message,
            info.title,
            info.positiveButtonTitle ?: "OK",
            info.negativeButtonTitle
        )
        ErrorDialogFragment.show(
            supportFragmentManager,
            DeleteIdActivity::class.java.simpleName,
            config)
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    // Does nothing while an error dialog is already shown
    private fun showDefaultErrorDialog() {
        // The check also covers the block-login dialog, since both are ErrorDialogFragment
        // instances.
        val hasDefaultErrorDialog = supportFragmentManager.fragments.any { it is ErrorDialogFragment }
        if (hasDefaultErrorDialog) {
            return
        }

        // Request code 0 differs from REQUEST_CODE_BLOCK_LOGIN_DIALOG, so cancelling this dialog
        // finishes the screen in onDialogCancel.
        val config = ErrorDialogFragment.ErrorDialogConfig(
            0,
            getString(R.string.appsso_error_dialog_message),
            getString(R.string.appsso_error_dialog_title),
        )
        ErrorDialogFragment.show(
            supportFragmentManager,
            DeleteIdActivity::class.java.simpleName,
            config)
    }

    companion object {
        private const val REQUEST_CODE_BLOCK_LOGIN_DIALOG = 1000
        private const val BLOCK_LOGIN_DIALOG_INFO_KEY = "DELETE_ID_BLOCK_LOGIN_DIALOG_INFO"
        /**
         * Compared by exact string equality in onKeyUp, handleUrl and isDoneUrl, so a trailing
         * slash or a query makes a URL count as different.
         */
        private const val URL_DELETE_ID_COMPLETE = "https://account.edit.weltalin.co.jp/delete_user/complete"
        private const val URL_DELETE_USER_POST = "https://account.edit.weltalin.co.jp/delete_user"
        private const val URL_SUPPORT_SCC = "https://support.yahoo-net.jp/SccLogin/s/article/H000010768"
        private const val URL_SUPPORT_PCC = "https://support.yahoo-net.jp/PccLogin/s/article/H000010768"
        private val yahooUrlPattern = Pattern.compile("https://(www\\.|m\\.)*yahoo\\.co\\.jp(/.*|$)")
    }
}
