/*
 * Drives the subscription upsell screen: it shows the plan text, starts a purchase, and answers
 * billing and presenter callbacks with dialogs and log events. A presenter built in onCreate and a
 * billing lifecycle object fetched in onActivityCreated both call back into this fragment, which
 * serves as their view, listener and navigator. The purchase button begins with
 * queryProductDetails; onProductsLoaded hands the activity to launchBillingFlow, and
 * onPurchaseCompleted passes the purchase's JSON and signature to the presenter. Each confirm
 * dialog targets this fragment with its own request code, so onActivityResult can turn the button
 * pressed into a help page, a restart of MainActivity or a click log.
 */
package jp.co.weltalin.android.ybackup.subscription

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import app.analytics.AnalyticsLogger
import app.analytics.ScreenViewTracker
import app.core.ComponentFactory
import app.dialog.ConfirmDialogFragment
import app.dialog2.ProgressDialogFragment
import app.util.BrowserLauncher

import com.android.billingclient.api.Purchase

import jp.co.weltalin.android.ybackup.MainActivity
import jp.co.weltalin.android.ybackup.R

import presenter.BackupPresenter
import billing.CancellableFragment
import presenter.CookieRequest
import subscriptioncancel.SubscriptionCancelNavigator
import presenter.SubscriptionPurchaseView

/**
 * Implements four callback interfaces at once, so the presenter, the billing lifecycle and the
 * host all talk to the same instance and share its loggers and views.
 */
class SubscriptionPurchaseFragment : Fragment(),
        SubscriptionPurchaseView, SubscriptionCancelNavigator,
        CancellableFragment, SubscriptionLifecycle.SubscriptionListener {

    /**
     * Assigned in onCreate, before any view exists, so button handlers and the purchase callback
     * can rely on it.
     */
    private lateinit var subscriptionPresenter: BackupPresenter
    /**
     * Assigned only in onActivityCreated, which runs after onCreateView; the click handlers bound
     * there read it at click time, not at bind time, so the order holds.
     */
    private lateinit var subscriptionLifecycle: SubscriptionLifecycle

    /**
     * Both loggers are lateinit and are set only by initLoggers; every log call in this class
     * throws UninitializedPropertyAccessException if that has not run first.
     */
    private lateinit var customLoggerClient: AnalyticsLogger
    private lateinit var userActionLoggerClient: ScreenViewTracker

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // checkNotNull throws IllegalStateException if the fragment has no activity at this point;
        // the instance is obtained from the application, not from this fragment.
        subscriptionLifecycle = SubscriptionLifecycle.getInstance(checkNotNull(activity?.application))
        // Registering as an observer lets the billing object follow this fragment's lifecycle
        // events, and setListener then routes its callbacks here.
        lifecycle.addObserver(subscriptionLifecycle)
        subscriptionLifecycle.setListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed twice, once for each role the presenter constructor takes, and
        // start() runs at once, before the view is inflated.
        subscriptionPresenter = CookieRequest(
                this,
                this,
                ComponentFactory.createPhotoStore(requireContext())
        ).apply { start() }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Handlers are bound on the freshly inflated root before it is returned, so every click
        // target exists when the user first sees the screen.
        return inflater.inflate(R.layout.fragment_subscription_purchase, container, false).apply {
            bindPurchaseButton(this)
            bindLinkTexts(this)
            bindExpandButtons(this)
        }
    }

    override fun onNetworkUnavailable() {
        showNetworkErrorDialog()
    }

    /**
     * A pending purchase leaves the screen unchanged; so do onSetupFinished and onNoProductsFound
     * below.
     */
    override fun onPurchasePending() {}

    // Results of the dialogs that target this fragment, keyed by their request codes
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handlers here pair RESULT_OK with the help button and RESULT_CANCELED with the close or
        // ok button. Network and billing error dialogs use codes 3 and 6, which have no branch of
        // their own and fall to else, so closing either one logs ("up_oter_dlg", "close").
        when (requestCode) {
            // The success dialog has only an ok button; it relaunches MainActivity, finishes the
            // host activity, and then logs the click.
            REQUEST_CODE_PURCHASE_COMPLETED -> if (resultCode == Activity.RESULT_CANCELED) {
                startActivity(Intent(context, MainActivity::class.java))
                activity?.finish()
                customLoggerClient.logClick("up_cmp_dlg", "ok")
            }
            // Already-owned and acknowledge-failed dialogs behave alike: help opens the help page
            // logged under the dialog's own category, close logs only.
            REQUEST_CODE_PURCHASE_ALREADY_OWNED -> when (resultCode) {
                Activity.RESULT_OK -> {
                    openHelpPage("up_alr_dlg")
                }
                Activity.RESULT_CANCELED -> {
                    customLoggerClient.logClick("up_alr_dlg", "close")
                }
            }
            REQUEST_CODE_PURCHASE_ACKNOWLEDGE_FAILED -> when (resultCode) {
                Activity.RESULT_OK -> {
                    openHelpPage("up_fail_dlg")
                }
                Activity.RESULT_CANCELED -> {
                    customLoggerClient.logClick("up_fail_dlg", "close")
                }
            }
            REQUEST_CODE_NO_PURCHASES_FOUND -> when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    customLoggerClient.logClick("qp_fail_dlg", "ok")
                }
            }
            else -> when (resultCode) {
                // Any result other than RESULT_CANCELED for an unmatched code is ignored.
                Activity.RESULT_CANCELED -> {
                    customLoggerClient.logClick("up_oter_dlg", "close")
                }
            }
        }
    }

    /**
     * The raw JSON and signature of the purchase go to the presenter, which owns acknowledgement;
     * nothing is shown here until it calls back.
     */
    override fun onPurchaseCompleted(purchase: Purchase) {
        subscriptionPresenter.acknowledgePurchase(purchase.originalJson, purchase.signature)
    }

    /**
     * Shows a progress dialog under its own tag so dismissAcknowledgingDialog can later find and
     * remove it.
     */
    override fun onAcknowledgingPurchase() {
        // The same guard opens each dialog method: getString and parentFragmentManager both throw
        // when the fragment is detached, so the call is dropped instead.
        if (!isAdded || isRemoving) {
            return
        }
        val acknowledgingDialog = ProgressDialogFragment.newInstance(getString(R.string.acknowledging))
        val transaction = parentFragmentManager.beginTransaction()
        transaction.add(acknowledgingDialog, TAG_ACKNOWLEDGING_DIALOG)
        transaction.commit()
    }

    /**
     * Shows the already-owned dialog and also opens the confirm section underneath it, which holds
     * the query-purchases button.
     */
    override fun onPurchaseUnavailable() {
        showAlreadyOwnedDialog()
        expandConfirmView()
    }

    override fun expandConfirmView() {
        // view can be null after the fragment is added but before or after its view exists, and
        // requireView would then throw.
        if (!isAdded || isRemoving || view == null) {
            return
        }

        val view = requireView()
        val expansiveConfirmView = view.findViewById<View>(R.id.item_description_confirm_expand)!!
        val expandButton = view.findViewById<View>(R.id.btn_description_confirm_expand) as ImageView

        // Only expands, never collapses; the store-button view is logged only on an actual change,
        // so repeated calls log once while the section stays open.
        if (expansiveConfirmView.visibility != View.VISIBLE) {
            expansiveConfirmView.visibility = View.VISIBLE
            expandButton.setImageResource(R.drawable.rotate_ybkup_btn_close)
            customLoggerClient.logViewModule(SubscriptionLogs.storeButtonLog())
        }
    }

    /**
     * Every error code leads to the same dialog; the code is not shown or logged.
     */
    override fun onBillingError(errorCode: Int) {
        showBillingErrorDialog()
    }

    override fun onSetupFinished() {}

    /**
     * requireActivity throws if the fragment has been detached by the time the product details
     * arrive.
     */
    override fun onProductsLoaded() {
        subscriptionLifecycle.launchBillingFlow(requireActivity())
    }

    override fun onNoProductsFound() {}

    override fun onNoPurchasesFound() {
        showNoPurchasesDialog()
    }

    /**
     * generateEICookie and logView run on customLoggerClient via with, while the screen view goes
     * through the other tracker in between.
     */
    override fun sendPageLog() {
        with(customLoggerClient) {
            generateEICookie()
            userActionLoggerClient.sendScreenView()
            logView(SubscriptionLogs.getUpsellLinks())
        }
    }

    /**
     * Both loggers are rebuilt on each call, replacing any earlier instances.
     */
    override fun initLoggers(logEnabled: Boolean) {
        customLoggerClient = AnalyticsLogger(
                requireContext(),
                AnalyticsLogger.PageData.SUBSCRIPTION_PURCHASE
        )
        userActionLoggerClient = ScreenViewTracker("setting-upselling")
    }

    override fun showNetworkErrorDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        // Every confirm dialog shares TAG; only the progress dialog has a separate tag, since it
        // is the only one looked up later.
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.error_network))
                .message(getString(R.string.message_network_error))
                .negativeButton(getString(R.string.close))
                .setTargetFragment(this, REQUEST_CODE_NETWORK_ERROR)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
        // Logged only when the dialog was actually shown, because the early return skips it.
        customLoggerClient.logViewModule(SubscriptionLogs.upOterDialogLog())
    }

    /**
     * Its result comes back as REQUEST_CODE_PURCHASE_COMPLETED, which sends the user back to
     * MainActivity.
     */
    override fun showPurchaseSuccessDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.subscription_purchase_success_title))
                .message(getString(R.string.subscription_purchase_success_message))
                .negativeButton(getString(R.string.ok))
                .setTargetFragment(this, REQUEST_CODE_PURCHASE_COMPLETED)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
        customLoggerClient.logViewModule(SubscriptionLogs.upCmpDialogLog())
    }

    /**
     * The help button here maps to RESULT_OK in onActivityResult and opens the help page.
     */
    private fun showAlreadyOwnedDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.subscription_purchase_already_owned_title))
                .message(getString(R.string.subscription_purchase_already_owned_message))
                .positiveButton(getString(R.string.subscription_purchase_app_help))
                .negativeButton(getString(R.string.close))
                .setTargetFragment(this, REQUEST_CODE_PURCHASE_ALREADY_OWNED)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
        customLoggerClient.logViewModule(SubscriptionLogs.upAlrDialogLog())
    }

    /**
     * Same layout as the already-owned dialog, with its own request code and log category.
     */
    override fun showAcknowledgeFailedDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.subscription_purchase_acknowledge_failed_title))
                .message(getString(R.string.subscription_purchase_acknowledge_failed_message))
                .positiveButton(getString(R.string.subscription_purchase_app_help))
                .negativeButton(getString(R.string.close))
                .setTargetFragment(this, REQUEST_CODE_PURCHASE_ACKNOWLEDGE_FAILED)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
        customLoggerClient.logViewModule(SubscriptionLogs.upFailDialogLog())
    }

    /**
     * Unlike the other dialogs, showing this one logs no view event.
     */
    private fun showBillingErrorDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.subscription_purchase_billing_error_title))
                .message(getString(R.string.subscription_purchase_billing_error_message))
                .negativeButton(getString(R.string.close))
                .setTargetFragment(this, REQUEST_CODE_BILLING_ERROR)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
    }

    /**
     * Its single ok button logs ("qp_fail_dlg", "ok") on return.
     */
    private fun showNoPurchasesDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        ConfirmDialogFragment.Builder()
                .title(getString(R.string.subscription_purchase_purchases_no_data_title))
                .message(getString(R.string.subscription_purchase_purchases_no_data_message))
                .negativeButton(getString(R.string.ok))
                .setTargetFragment(this, REQUEST_CODE_NO_PURCHASES_FOUND)
                .setCancelable(false)
                .build()
                .showDialog(parentFragmentManager, TAG)
        customLoggerClient.logViewModule(SubscriptionLogs.qpFailDialogLog())
    }

    /**
     * The nullable cast yields null when no dialog with that tag exists, so calling this twice or
     * before onAcknowledgingPurchase does nothing; dismissAllowingStateLoss also works after state
     * has been saved.
     */
    override fun dismissAcknowledgingDialog() {
        if (!isAdded || isRemoving) {
            return
        }
        (parentFragmentManager.findFragmentByTag(TAG_ACKNOWLEDGING_DIALOG) as ProgressDialogFragment?)
                ?.dismissAllowingStateLoss()
    }

    /**
     * The !! operators make a missing view id fail at inflation, not at click time.
     */
    private fun bindPurchaseButton(view: View) {
        view.findViewById<Button>(R.id.button_subscription_purchase)!!.setOnClickListener {
            subscriptionLifecycle.queryProductDetails()
            customLoggerClient.logClick("upsell", "btn")
        }
    }

    /**
     * The cancel link and the query-purchases button sit inside the basic description view, so
     * they are looked up from it rather than from the root.
     */
    private fun bindExpandButtons(view: View) {
        val subscriptionBasicDescription = view.findViewById<View>(R.id.view_description_subscription)!!

        // The purchase section toggles without logging; the cancel and confirm sections log only
        // when they open.
        view.findViewById<View>(R.id.view_about_purchase)!!.setOnClickListener {
            toggleExpandView(
                    view.findViewById(R.id.item_description_purchase_expand)!!,
                    view.findViewById(R.id.btn_description_purchase_expand)!!
            )
        }
        view.findViewById<View>(R.id.view_about_cancel)!!.setOnClickListener {
            toggleExpandView(
                    view.findViewById(R.id.item_description_cancel_expand)!!,
                    view.findViewById(R.id.btn_description_cancel_expand)!!
            ).apply {
                // this is the Boolean from toggleExpandView: true only when the section was just
                // opened, e.g. a second tap that collapses it logs nothing.
                if (this) {
                    customLoggerClient.logViewModule(SubscriptionLogs.supportLinkLog())
                }
            }
        }
        subscriptionBasicDescription.findViewById<View>(R.id.item_description_cancel)!!.setOnClickListener {
            openSupportPage()
        }
        // Same section and log event that expandConfirmView opens from code.
        view.findViewById<View>(R.id.view_about_confirm)!!.setOnClickListener {
            toggleExpandView(
                    view.findViewById(R.id.item_description_confirm_expand)!!,
                    view.findViewById(R.id.btn_description_confirm_expand)!!
            ).apply {
                if (this) {
                    customLoggerClient.logViewModule(SubscriptionLogs.storeButtonLog())
                }
            }
        }
        // Asks the billing object for existing purchases; an empty result comes back through
        // onNoPurchasesFound and its dialog.
        subscriptionBasicDescription.findViewById<View>(R.id.btn_subscription_query_purchase)!!.setOnClickListener {
            subscriptionLifecycle.queryPurchases()
            customLoggerClient.logClick("store", "btn")
        }
    }

    // Returns true when the view has been expanded
    private fun toggleExpandView(view: View, imageViewBtn: ImageView): Boolean {
        // The arrow image follows the state: the close image when open, the open image when
        // collapsed.
        return if (view.visibility == View.VISIBLE) {
            view.visibility = View.GONE
            imageViewBtn.setImageResource(R.drawable.ic_ybkup_btn_open)
            false
        } else {
            view.visibility = View.VISIBLE
            imageViewBtn.setImageResource(R.drawable.rotate_ybkup_btn_close)
            true
        }
    }

    /**
     * Each link opens a fixed page and logs a click under "othinfo" with its own label.
     */
    private fun bindLinkTexts(view: View) {
        view.findViewById<View>(R.id.link_text_terms)!!.setOnClickListener {
            openTermsPage()
        }
        view.findViewById<View>(R.id.link_text_privacy_policy)!!.setOnClickListener {
            openPrivacyPolicyPage()
        }
        view.findViewById<View>(R.id.link_text_privacy_center)!!.setOnClickListener {
            openPrivacyCenterPage()
        }
        view.findViewById<View>(R.id.link_text_law)!!.setOnClickListener {
            openLawPage()
        }
        view.findViewById<View>(R.id.link_text_guideline)!!.setOnClickListener {
            openGuidelinePage()
        }
        view.findViewById<View>(R.id.link_text_overseas_use)!!.setOnClickListener {
            openOverseasUsePage()
        }
    }

    /**
     * Only logs; closing itself is handled by the caller.
     */
    override fun onCloseClicked() {
        customLoggerClient.logClick("nav", "close")
    }

    private fun openLawPage() {
        BrowserLauncher.openUrl(
                activity,
                URL_LAW
        )
        customLoggerClient.logClick("othinfo", "law")
    }

    private fun openSupportPage() {
        BrowserLauncher.openUrl(
                activity,
                URL_SUPPORT
        )
        customLoggerClient.logClick("support", "lnk")
    }

    private fun openGuidelinePage() {
        BrowserLauncher.openUrl(
                activity,
                URL_GUIDELINE
        )
        customLoggerClient.logClick("othinfo", "attention")
    }

    /**
     * Uses openUri with the context rather than openUrl with the activity; the dialog's log
     * category becomes the click category, e.g. "up_fail_dlg" logs ("up_fail_dlg", "hlp").
     */
    private fun openHelpPage(dialogTag: String) {
        BrowserLauncher.openUri(
                context,
                Uri.parse(URL_FOR_HELP_PAGE)
        )
        customLoggerClient.logClick(dialogTag, "hlp")
    }

    private fun openPrivacyPolicyPage() {
        BrowserLauncher.openUrl(
                activity,
                URL_PRIVACY_POLICY
        )
        customLoggerClient.logClick("othinfo", "pvcyplc")
    }

    private fun openPrivacyCenterPage() {
        BrowserLauncher.openUrl(
                activity,
                URL_PRIVACY_CENTER
        )
        customLoggerClient.logClick("othinfo", "pvcyctr")
    }

    private fun openTermsPage() {
        BrowserLauncher.openUrl(
                activity,
                URL_TERMS
        )
        customLoggerClient.logClick("othinfo", "rule")
    }

    private fun openOverseasUsePage() {
        BrowserLauncher.openUrl(
                activity,
                URL_OVERSEAS_USE
        )
        customLoggerClient.logClick("othinfo", "overseas")
    }

    /**
     * Request codes must stay distinct, since onActivityResult tells dialogs apart only by them.
     */
    companion object {
        private const val TAG = "SubscriptionPurchaseFr"
        private const val TAG_ACKNOWLEDGING_DIALOG = "tag_acknowledging_dialog"

        private const val REQUEST_CODE_PURCHASE_COMPLETED = 1
        private const val REQUEST_CODE_PURCHASE_ACKNOWLEDGE_FAILED = 2
        private const val REQUEST_CODE_NETWORK_ERROR = 3
        private const val REQUEST_CODE_NO_PURCHASES_FOUND = 4
        private const val REQUEST_CODE_PURCHASE_ALREADY_OWNED = 5
        private const val REQUEST_CODE_BILLING_ERROR = 6

        /**
         * Fixed pages opened by the link texts, the cancel help link and the dialog help buttons.
         */
        private const val URL_SUPPORT = "https://support.google.com/googleplay/answer/7018481"
        private const val URL_GUIDELINE = "https://storage.example/info/guideline/?content_only=1"
        private const val URL_FOR_HELP_PAGE = "https://support.example/apps/s/"
        private const val URL_OVERSEAS_USE = "https://support.example/overseas-use/s/article/"
        private const val URL_LAW = "https://storage.example/info/android/tokusho/?content_only=1"
        private const val URL_PRIVACY_CENTER = "https://privacy.example/ja/"
        private const val URL_PRIVACY_POLICY = "https://www.company.example/ja/company/privacypolicy/"
        private const val URL_TERMS = "https://www.company.example/ja/company/terms/"
    }
}
