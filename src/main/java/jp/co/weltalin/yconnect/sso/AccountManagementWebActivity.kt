/*
 * Hosts the authentication device page in a WebView and decides, for each navigation, where the
 * URL goes. URLs accepted by YJLoginManager.isColorValid are passed to IssueRefreshTokenActivity
 * through resultLauncher, and a successful result loads its service URL back into the same
 * WebView. Once the first page has finished loading, other http and https links open in an
 * external viewer, while that page's own URL and non-web schemes stay in the WebView. It never
 * sets a result, so callers always receive its finish as RESULT_CANCELED.
 */
package jp.co.weltalin.yconnect.sso

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.login.SslErrorPolicy
import resources.IdRes
import resources.LayoutIds
import util.LoginUrl
import app.security.CookieHelper

import jp.co.weltalin.yconnect.YJLoginManager

internal class AccountManagementWebActivity : AppCompatActivity(LayoutIds.activityAccountManagementWeb) {

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleAuthResult(result)
    }

    /**
     * A cancel or any non-success result closes the screen; a success without a service URL leaves
     * the current page showing.
     */
    private fun handleAuthResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_CANCELED) {
            finish()
        } else {
            val loginResult = LoginResult.fromIntent(result.data)
            if (loginResult is LoginResult.Success) {
                val serviceUrl: String? = loginResult.serviceUrl
                if (serviceUrl != null) {
                    val webView: WebView = findViewById<WebView>(IdRes.webView)!!
                    webView.loadUrl(serviceUrl)
                }
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWebView()
    }

    override fun onResume() {
        super.onResume()

        val webView = findViewById<WebView>(IdRes.webView)!!
        // resumeTimers acts on every WebView in the process, not only this one.
        webView.resumeTimers()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val isWebView = true
        CookieHelper.setThirdPartyCookies(findViewById(IdRes.webView), isWebView)

        findViewById<WebView>(IdRes.webView)!!.apply {
            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            setInitialScale(100)
            loadUrl("https://account.edit.example/authdevice")
            webViewClient =
                object : WebViewClient() {
                    // 最初に読み込みが完了したページのURL
                    private var lastPageUrl: String? = null

                    override fun onPageFinished(
                        view: WebView?,
                        url: String?,
                    ) {
                        super.onPageFinished(view, url)
                        // Set only once, so later comparisons are always against the first page
                        // that finished; after a redirect, that is the redirect target.
                        if (lastPageUrl == null) {
                            lastPageUrl = url
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?,
                    ) {
                        SslErrorPolicy.isSslErrorIgnored(handler)
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String,
                    ): Boolean {
                        // Checked before the external-link rule, so a matching URL is taken over
                        // even before the first page finishes.
                        if (YJLoginManager.isColorValid(url)) {
                            val intent: Intent =
                                IssueRefreshTokenActivity.createIntent(
                                    applicationContext,
                                    LoginUrl(url).serviceUrl,
                                    true,
                                    true,
                                    "login",
                                    false,
                                )
                            resultLauncher.launch(intent)
                            return true
                        }
                        // A local copy lets the mutable property be smart-cast to non-null in the
                        // test below.
                        val lastPageUrl = lastPageUrl
                        // Before the first page finishes, every navigation stays in the WebView.
                        // Example: first page P has finished; a tap to https Q opens the browser,
                        // while P itself or a non-http scheme goes to the default handling and
                        // loads in place.
                        if (lastPageUrl != null && lastPageUrl != url && (url.startsWith("http:") || url.startsWith("https:"))) {
                            openUrlInBrowser(url)
                            return true
                        }

                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
        }
    }

    private fun openUrlInBrowser(url: String) {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            }
        startActivity(intent)
    }

    companion object Companion {
        /**
         * Explicit intent with no extras; the device list link in AccountManagementActivity
         * launches it.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AccountManagementWebActivity::class.java)
        }
    }
}
