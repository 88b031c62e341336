/*
 * Shows the account's FIDO setting state and lets the user register a credential. On first
 * creation it launches the FIDO sign check, and that result picks one of three state methods. Each
 * state method sets the register button and status label, logs a page view, and records
 * settingStatus for onSaveInstanceState. Register, refresh-token, sign and web-page launches each
 * come back through their own result launcher. Error dialogs come back through the
 * ErrorDialogFragment.Listener callbacks by request code: 203 reruns the sign check and 204 opens
 * the device page. finishWithLoginStatus reports whether the logged-in id differs from the one
 * captured at first creation.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.analytics2.EventGroup
import app.customtabs2.ChromeCustomTabs
import app.auth.ErrorDialogs
import resources.IdRes
import resources.LayoutIds
import util.ConnectivityUtil

import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterActivity
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterException
import jp.co.weltalin.yconnect.sso.fido.FidoSignActivity
import jp.co.weltalin.yconnect.sso.fido.FidoSignException

internal class AccountManagementActivity :
    AppCompatActivity(LayoutIds.activityAccountManagement),
    ErrorDialogFragment.Listener {
    /**
     * Each value is stored by exactly one of showRegisteredState, showUnregisteredState and
     * showFailedState.
     */
    enum class SettingStatus {
        REGISTERED,
        UNREGISTERED,
        FAILURE
    }

    /**
     * Captured at first creation and carried through the saved bundle, so finishWithLoginStatus
     * compares against the id from when the screen first opened, not from the latest recreation.
     */
    private var previousLoginId: String? = null
    private val loginManager = YJLoginManager.getInstance()
    /**
     * Null until a state method runs; after recreation only onPostCreate reads it back to redraw
     * the screen.
     */
    private var settingStatus: SettingStatus? = null

    /**
     * All launchers are property initializers, so they are registered before the activity starts,
     * as registerForActivityResult requires.
     */
    private val registerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleRegisterResult(result.data)
        }

    private val fidoSignLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSignResult(result.data)
        }

    /**
     * Reached only after a login-related registration failure; a successful token issue retries
     * registration, and any other result code leaves the screen unchanged.
     */
    private val issueTokenLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                startFidoRegister()
            }
        }

    /**
     * Shared by the device list web screen and the auth device page. AccountManagementWebActivity
     * never sets a result, so its finish arrives here as RESULT_CANCELED and brings up the refresh
     * dialog.
     */
    private val customTabLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                showSettingUpdateDialog()
            }
        }

    override fun onResume() {
        super.onResume()
        // Listeners are reattached on every resume, replacing the ones set before.
        findViewById<TextView>(IdRes.deviceListLink)!!.setOnClickListener { view ->
            // 連打防止のため1秒間無効化する
            view.isEnabled = false
            Handler().postDelayed({ view.isEnabled = true }, 1000)

            sendLinkClickLog(deviceListUlt)
            // Request code 201 matches no branch in the dialog callbacks, so dismissing the
            // network dialog leaves the screen unchanged.
            if (!ConnectivityUtil.isNetworkAvailable(applicationContext)) {
                ErrorDialogs.showNetworkError(
                    supportFragmentManager,
                    TAG,
                    201
                )
            } else {
                val intent = AccountManagementWebActivity.createIntent(applicationContext)
                customTabLauncher.launch(intent)
            }
        }
        // Help opens in an external viewer, with no connectivity check and no result to handle.
        findViewById<TextView>(IdRes.helpLink)!!.setOnClickListener { view ->
            view.isEnabled = false
            Handler().postDelayed({ view.isEnabled = true }, 1000)

            sendLinkClickLog(helpUlt)
            val url = "https://support.example/SccLogin/s/article/H000008597"
            openExternalUrl(url)
        }
        findViewById<Button>(IdRes.registerButton)!!.setOnClickListener { view ->
            view.isEnabled = false
            Handler().postDelayed({ view.isEnabled = true }, 1000)

            sendLinkClickLog(registerUlt)
            if (!ConnectivityUtil.isNetworkAvailable(applicationContext)) {
                ErrorDialogs.showNetworkError(
                    supportFragmentManager,
                    TAG,
                    201
                )
            } else {
                // The outcome comes back through registerLauncher into handleRegisterResult.
                startFidoRegister()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // containsKey is tested rather than the value, so a null id saved earlier stays null
        // instead of being re-read from the login manager.
        previousLoginId =
            if (savedInstanceState != null && savedInstanceState.containsKey("previous_login_id")) {
                savedInstanceState.getString("previous_login_id")
            } else {
                loginManager.getCurrentYid(applicationContext)
            }

        // A recreated activity redraws the saved state without rerunning the sign check; a null
        // status, as when recreated before any result arrived, draws nothing and starts no check.
        if (savedInstanceState != null) {
            val savedObject = savedInstanceState.getSerializable("setting_status")
            settingStatus = savedObject as? SettingStatus
            when (settingStatus) {
                SettingStatus.REGISTERED -> showRegisteredState()
                SettingStatus.UNREGISTERED -> showUnregisteredState()
                SettingStatus.FAILURE -> showFailedState()
                null -> {}
            }
        } else {
            // On a fresh start, handleSignResult decides which state is shown.
            startFidoSign()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match the ones read in onPostCreate, or the restore silently falls back to
        // defaults.
        outState.putSerializable("setting_status", settingStatus)
        outState.putString("previous_login_id", previousLoginId)
    }

    public override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The result is set before calling super, so it is in place when the default back
            // handling ends the activity; no other key sets a result.
            KeyEvent.KEYCODE_BACK -> finishWithLoginStatus()
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPositiveClick(errorDialogFragment: ErrorDialogFragment) {
        super.onPositiveClick(errorDialogFragment)
        val errorDialogConfig = errorDialogFragment.errorDialogConfig
        // Codes come from dialogs shown in this class: 202 from the sign check's login-unavailable
        // case, 203 from showSettingUpdateDialog, 204 from the retry dialog after a canceled
        // registration. Any other code does nothing here.
        when (errorDialogConfig.requestCode) {
            202 -> {
                // finishWithLoginStatus only sets the result, so finish is called explicitly.
                finishWithLoginStatus()
                finish()
            }
            203 -> startFidoSign()
            204 -> openAuthDevicePage()
        }
    }

    override fun onDialogCancel(errorDialogFragment: ErrorDialogFragment) {
        super.onDialogCancel(errorDialogFragment)
        val errorDialogConfig = errorDialogFragment.errorDialogConfig
        when (errorDialogConfig.requestCode) {
            // Cancelling the 202 dialog closes the screen without setting a result, unlike the
            // positive path.
            202 -> finish()
        }
    }

    override fun onNegativeClick(fragment: ErrorDialogFragment) {
        super.onNegativeClick(fragment)
    }

    /**
     * A null parse result, a non-FIDO error and any failure not matched below all show the generic
     * registration error with code 200.
     */
    private fun handleRegisterResult(intent: Intent?) {
        val result = LoginResult.fromIntent(intent)
        if (result == null) {
            ErrorDialogs.showRegisterError(
                supportFragmentManager,
                TAG,
                200
            )
            return
        }

        when (result) {
            is LoginResult.Success -> showRegisteredState()
            is LoginResult.Failure -> {
                if (result.error is FidoRegisterException) {
                    // Branches are tested top to bottom and the first true one wins, so an error
                    // with several flags set takes the earliest match; for example, login-related
                    // beats limit-over.
                    when {
                        result.error.isLoginRelated -> startIssueRefreshToken()
                        // An invalid-state registration failure is drawn as already registered.
                        result.error.isRegisterInvalidState -> showRegisteredState()
                        // User cancellation leaves the screen as it is, with no dialog.
                        result.error.isRegisterCancel -> { }
                        result.error.isLimitOver -> ErrorDialogs.showEndpointLimitError(
                            supportFragmentManager,
                            TAG,
                            200
                        )
                        result.error.isNotAvailable -> ErrorDialogs.showBiometricSetupError(
                            supportFragmentManager,
                            TAG,
                            205
                        )
                        // A canceled registration result offers the retry dialog only when custom
                        // tabs are usable. Otherwise it falls through to the timeout, lifecycle
                        // and generic checks.
                        result.error.isRegisterResultCanceled && ChromeCustomTabs.canUseCustomTabs(
                            applicationContext
                        ) -> ErrorDialogs.showEndpointRetryError(
                            supportFragmentManager,
                            TAG,
                            204
                        )
                        result.error.isRegisterTimeout -> ErrorDialogs.showRetryError(
                            supportFragmentManager,
                            TAG,
                            206
                        )
                        result.error.isLifecycleError ->
                            ErrorDialogs.showReadCredentialError(
                                supportFragmentManager,
                                TAG,
                                207
                            )
                        else ->
                            ErrorDialogs.showRegisterError(
                                supportFragmentManager,
                                TAG,
                                200
                            )
                    }
                } else {
                    ErrorDialogs.showRegisterError(
                        supportFragmentManager,
                        TAG,
                        200
                    )
                }
            }
        }
    }

    /**
     * Unlike registration, a null result or an unmatched failure draws the failed state instead of
     * showing a dialog.
     */
    private fun handleSignResult(intent: Intent?) {
        val result = LoginResult.fromIntent(intent)
        if (result == null) {
            showFailedState()
            return
        }

        when (result) {
            is LoginResult.Success -> showRegisteredState()
            is LoginResult.Failure -> {
                if (result.error is FidoSignException) {
                    when {
                        // Uses request code 202, whose positive answer ends the screen with the
                        // login status result.
                        result.error.isLoginUnavailable ->
                            ErrorDialogs.showBiometricSetupError(
                                supportFragmentManager,
                                TAG,
                                202
                            )
                        // A missing key id is shown as not set up, with the register button
                        // visible.
                        result.error.isKeyIdNotFound ->
                            showUnregisteredState()
                        else -> showFailedState()
                    }
                } else {
                    showFailedState()
                }
            }
        }
    }

    /**
     * The three state methods all set the same two views, log a page view and record
     * settingStatus; only the registered state hides the register button.
     */
    private fun showFailedState() {
        findViewById<Button>(IdRes.registerButton)!!.visibility = View.VISIBLE
        findViewById<TextView>(IdRes.statusText)!!.text = "認証失敗"
        sendUltPageView("account_management_failed")
        settingStatus = SettingStatus.FAILURE
    }

    private fun showRegisteredState() {
        findViewById<Button>(IdRes.registerButton)!!.visibility = View.GONE
        findViewById<TextView>(IdRes.statusText)!!.text = "設定済み"
        sendUltPageView("account_management_registered")
        settingStatus = SettingStatus.REGISTERED
    }

    private fun showUnregisteredState() {
        findViewById<Button>(IdRes.registerButton)!!.visibility = View.VISIBLE
        findViewById<TextView>(IdRes.statusText)!!.text = "未設定"
        sendUltPageView("account_management_unregistered")
        settingStatus = SettingStatus.UNREGISTERED
    }

    private fun sendUltPageView(screenId: String) {
        val notification = loginManager.getNotification() ?: return

        val ultParam = YConnectUlt.buildActionParams(
            "configuration",
            YJLoginManager.hasValidToken(this@AccountManagementActivity),
            screenId,
            "new"
        )
        // The listed groups match the links visible on the drawn screen: the unregistered and
        // failed screens log three groups, the registered screen two.
        val eventGroups = mutableListOf<EventGroup>()
        eventGroups.add(deviceListUlt)
        eventGroups.add(helpUlt)
        // 設定済みの場合は登録ボタンが表示されないため、登録リンクを含めない
        if (screenId != "account_management_registered") {
            eventGroups.add(registerUlt)
        }
        notification.sendViewLog(ultParam, eventGroups)
    }

    /**
     * Each companion group is built with one add call, so first() picks that single key and value;
     * any null part skips the log silently.
     */
    private fun sendLinkClickLog(linkData: EventGroup) {
        val notification = loginManager.getNotification() ?: return
        val sec = linkData.name ?: return
        val slk = linkData.entries.first().key ?: return
        val rsp = linkData.entries.first().value ?: return
        notification.sendClickLog(sec, slk, rsp)
    }

    /**
     * The result returns through issueTokenLauncher, which retries registration on RESULT_OK.
     */
    private fun startIssueRefreshToken() {
        val intent = IssueRefreshTokenActivity.createIntent(
            applicationContext,
            null,
            true,
            false,
            "login",
        )
        issueTokenLauncher.launch(intent)
    }

    /**
     * A positive answer to request code 203 reruns the sign check, so the label reflects changes
     * made on the web page.
     */
    private fun showSettingUpdateDialog() {
        ErrorDialogFragment.show(
            supportFragmentManager,
            TAG,
            ErrorDialogFragment.ErrorDialogConfig(
                203,
                "「はい」を押すと、最新の設定状態が表示されます。",
                "設定を更新しますか？",
                "はい",
                "いいえ",
            )
        )
    }

    private fun startFidoRegister() {
        val intent =
            FidoRegisterActivity.createIntent(
                applicationContext,
                null,
                true
            )
        registerLauncher.launch(intent)
    }

    private fun startFidoSign() {
        val intent = FidoSignActivity.createIntent(
            applicationContext,
            null,
            true
        )
        fidoSignLauncher.launch(intent)
    }

    /**
     * Opened from the 204 dialog; its result goes to customTabLauncher, where RESULT_CANCELED
     * brings up the refresh dialog.
     */
    private fun openAuthDevicePage() {
        val intent =
            ChromeCustomTabsActivity.createIntent(
                application,
                "https://account.edit.example/authdevice"
            )
        customTabLauncher.launch(intent)
    }

    /**
     * Sets RESULT_OK with a flag but does not finish. Example: opened with id a, the user logs out
     * so the current id is null, and the flag is true; the same id both times gives false.
     */
    private fun finishWithLoginStatus() {
        val isLoginIdChanged = previousLoginId != loginManager.getCurrentYid(applicationContext)
        val intent = Intent()
        intent.putExtra("jp.co.weltalin.yconnect.EXTRA_IS_CHANGED_LOGIN_STATUS", isLoginIdChanged)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * NEW_TASK with MULTIPLE_TASK starts the viewer in a separate task instead of on top of this
     * screen.
     */
    private fun openExternalUrl(url: String) {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            }
        startActivity(intent)
    }

    companion object {
        /**
         * Used as the fragment tag for every dialog shown from this activity.
         */
        private val TAG = AccountManagementActivity::class.java.simpleName

        /**
         * All three groups share the contents section and differ only in the link key; both
         * logging methods read them.
         */
        private val registerUlt: EventGroup =
            EventGroup("contents")
                .apply { add("register","0") }

        private val deviceListUlt: EventGroup =
            EventGroup("contents")
                .apply { add("device_list","0") }

        private val helpUlt: EventGroup =
            EventGroup("contents")
                .apply { add("help","0") }
    }
}
