/*
 * Opens the URL passed in its start intent in a custom tab and closes itself once the user comes
 * back. onCreate parses the extra and asks the custom-tabs helper to warm up, and both warm-up
 * outcomes call openCustomTab. A launch sets finishOnResume, so the next onResume finishes the
 * activity. If no browser package is found, nothing is launched and the activity stays open.
 */
package jp.co.weltalin.yconnect.sso

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.customtabs2.ChromeCustomTabs
import app.customtabs2.WarmUpListener

class ChromeCustomTabsActivity : AppCompatActivity() {
    private lateinit var url: Uri

    private var finishOnResume: Boolean = false

    companion object {
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, ChromeCustomTabsActivity::class.java).apply {
                putExtra("EXTRA_URL", url)
            }
        }
    }

    private fun openCustomTab() {
        val packageName = ChromeCustomTabs.findChromePackage(applicationContext) ?: return
        ChromeCustomTabs.getInstance().launchUrlWithFlags(this, packageName, url, null)
        // Set only after the launch call, so a resume before the tab opens leaves the activity in
        // place.
        finishOnResume = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = Uri.parse(intent.getStringExtra("EXTRA_URL"))

        ChromeCustomTabs.getInstance().warmUp(applicationContext, url, object :
            WarmUpListener {
            override fun onWarmUpSucceeded() {
                openCustomTab()
            }

            override fun onWarmUpFailed() {
                openCustomTab()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            finish()
        }
    }
}
