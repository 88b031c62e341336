/*
 * Shows the subscription cancel screen and switches its header, description, buttons and links
 * among five layouts: using plan, duplicate with premium, duplicate with iOS, suspended, and
 * expiration approaching. The three user flags are kept in the fragment arguments. onCreate builds
 * the presenter with this fragment as both its view and its navigator and calls initialize;
 * onViewCreated then calls start, and the overridden show state methods and initLoggers are what
 * it can reach. onActivityCreated attaches the shared SubscriptionLifecycle as observer and
 * listener: when setup finishes the fragment queries purchases, a pending purchase shows the
 * expiration screen, and no purchases shows the suspended one. Each link or button opens a page in
 * the browser and logs a click through the logger that initLoggers creates.
 */
package jp.co.weltalin.android.ybackup.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsLogger
import app.analytics.ScreenViewTracker
import app.util.BrowserLauncher
import com.android.billingclient.api.Purchase
import jp.co.weltalin.android.ybackup.R
import billing.CancellableFragment
import subscriptioncancel.SubscriptionCancelNavigator
import subscriptioncancel.SubscriptionCancelPresenter
import subscriptioncancel.SubscriptionCancelPresenterImpl
import subscriptioncancel.SubscriptionCancelView

/**
 * Acts as the presenter's view and navigator, as the billing listener and as a cancellable
 * fragment, so all of their callbacks land on this one instance.
 */
class SubscriptionCancelFragment() :
    Fragment(),
    SubscriptionCancelView,
    SubscriptionCancelNavigator,
    SubscriptionLifecycle.SubscriptionListener,
    CancellableFragment {

    // The flags go into the arguments, so the FragmentManager can recreate the screen with them.
    constructor(isAndroidBackupUser: Boolean, isIosBackupUser: Boolean, isUnlimitedUser: Boolean) : this() {
        arguments = Bundle().apply {
            // The array order is fixed: index 0 is the Android backup flag, 1 the iOS backup flag
            // and 2 the unlimited flag, matching the three getters below.
            putBooleanArray("user_flags", booleanArrayOf(isAndroidBackupUser, isIosBackupUser, isUnlimitedUser))
        }
    }

    /**
     * Each getter rereads the arguments on every access; requireArguments throws if the no-arg
     * constructor was used and no arguments were set, and !! throws if the array key is absent.
     */
    private val isAndroidBackupUser get() = requireArguments().getBooleanArray("user_flags")!![0]
    private val isIosBackupUser get() = requireArguments().getBooleanArray("user_flags")!![1]
    private val isUnlimitedUser get() = requireArguments().getBooleanArray("user_flags")!![2]

    /**
     * Created in onCreate; onViewCreated relies on it, which holds because onCreate always runs
     * before the view is created.
     */
    private lateinit var subscriptionCancelPresenter: SubscriptionCancelPresenter

    /**
     * The shared instance from getInstance, assigned in onActivityCreated; onSetupFinished calls
     * into it.
     */
    private lateinit var subscriptionLifecycle: SubscriptionLifecycle
    /**
     * Both loggers are assigned only in initLoggers, so sendPageLog, any show method,
     * onCloseClicked or a click handler that runs before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customLoggerClient: AnalyticsLogger
    private lateinit var userActionLoggerClient: ScreenViewTracker

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // checkNotNull throws IllegalStateException if the fragment has no activity at this point.
        subscriptionLifecycle = SubscriptionLifecycle.getInstance(checkNotNull(activity?.application))
        // It observes this fragment's lifecycle, not the activity's.
        lifecycle.addObserver(subscriptionLifecycle)
        // From here on the billing callbacks at the bottom of this class are delivered to this
        // fragment.
        subscriptionLifecycle.setListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        subscriptionCancelPresenter = SubscriptionCancelPresenterImpl(this, this)
        // The flags come from the arguments, so a recreated fragment initializes with the same
        // values.
        subscriptionCancelPresenter.initialize(
            isAndroidBackupUser,
            isIosBackupUser,
            isUnlimitedUser
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_subscription_cancel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // start runs here, not in onCreate, because the show methods call requireView, which
        // throws until onCreateView has returned a view.
        subscriptionCancelPresenter.start(isAndroidBackupUser, isIosBackupUser, isUnlimitedUser)
    }

    /**
     * Requires initLoggers to have run, since both logger fields are lateinit.
     */
    override fun sendPageLog() {
        customLoggerClient.generateEICookie()
        userActionLoggerClient.sendScreenView()
    }

    /**
     * Plain plan layout: the top space is hidden, every description text is visible, the cancel
     * button shows with the resume button hidden, and the how-to-cancel link shows.
     */
    override fun showUsingPlanState() {
        with(requireView()) {
            bindHeader(
                R.string.subscription_cancel_top_word_using_plan,
                R.drawable.ybkup_img_2tb_purchased,
                R.dimen.subscription_cancel_top_text_width,
                R.dimen.subscription_cancel_image_width,
                R.dimen.subscription_cancel_image_height,
                View.GONE
            )

            bindDescription(
                R.string.subscription_cancel_how_to_cancel_title,
                R.string.subscription_cancel_how_to_cancel_message,
                R.string.subscription_cancel_caution_on_cancel_title,
                R.string.subscription_cancel_caution_on_cancel_message,
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE,
                false
            )

            bindButtons(
                R.string.subscription_cancel_button,
                View.VISIBLE,
                View.GONE
            )

            bindLinks(View.VISIBLE)

            customLoggerClient.logView(SubscriptionLogs.getPlanLinks())
        }
    }

    /**
     * Differs from the using-plan layout in the header text, the duplicate image and its
     * dimensions, the visible top space, the duplicate message, and the hidden second title and
     * message.
     */
    override fun showDuplicatePremiumState() {
        with(requireView()) {
            bindHeader(
                R.string.subscription_duplicate_with_premium,
                R.drawable.ybkup_img_2tb_duplicate,
                R.dimen.subscription_duplicate_top_text_width,
                R.dimen.subscription_duplicate_image_width,
                R.dimen.subscription_duplicate_image_height,
                View.VISIBLE
            )

            bindDescription(
                R.string.subscription_cancel_how_to_cancel_title,
                R.string.subscription_duplicate_how_to_cancel_message,
                R.string.subscription_cancel_caution_on_cancel_title,
                R.string.subscription_cancel_caution_on_cancel_message,
                View.VISIBLE,
                View.GONE,
                View.GONE,
                false
            )

            bindButtons(
                R.string.subscription_cancel_button,
                View.VISIBLE,
                View.GONE
            )

            bindLinks(View.VISIBLE)

            customLoggerClient.logView(SubscriptionLogs.getPlanLinks())
        }
    }

    /**
     * Identical to showDuplicatePremiumState except for the header text.
     */
    override fun showDuplicateIosState() {
        with(requireView()) {
            bindHeader(
                R.string.subscription_duplicate_with_ios_subscription,
                R.drawable.ybkup_img_2tb_duplicate,
                R.dimen.subscription_duplicate_top_text_width,
                R.dimen.subscription_duplicate_image_width,
                R.dimen.subscription_duplicate_image_height,
                View.VISIBLE
            )

            bindDescription(
                R.string.subscription_cancel_how_to_cancel_title,
                R.string.subscription_duplicate_how_to_cancel_message,
                R.string.subscription_cancel_caution_on_cancel_title,
                R.string.subscription_cancel_caution_on_cancel_message,
                View.VISIBLE,
                View.GONE,
                View.GONE,
                false
            )

            bindButtons(
                R.string.subscription_cancel_button,
                View.VISIBLE,
                View.GONE
            )

            bindLinks(View.VISIBLE)

            customLoggerClient.logView(SubscriptionLogs.getPlanLinks())
        }
    }

    /**
     * Reached from onNoPurchasesFound; the first message and the how-to-cancel link are hidden,
     * and the resume-style button carries the suspend label, which handleActionClick logs as
     * upd_pay.
     */
    private fun showSuspendedScreen() {
        with(requireView()) {
            bindHeader(
                R.string.subscription_suspend_top_word_subscription_suspended,
                R.drawable.ybkup_img_2tb_caution,
                R.dimen.subscription_suspend_top_text_width,
                R.dimen.subscription_suspend_image_width,
                R.dimen.subscription_suspend_image_height,
                View.VISIBLE
            )

            bindDescription(
                R.string.subscription_suspend_description_status,
                R.string.subscription_duplicate_how_to_cancel_message,
                R.string.subscription_suspend_description_how_to_continue_plan_title,
                R.string.subscription_suspend_description_how_to_continue_plan_message,
                View.GONE,
                View.VISIBLE,
                View.VISIBLE,
                false
            )

            bindButtons(
                R.string.subscription_suspend_resume_button,
                View.GONE,
                View.VISIBLE
            )

            bindLinks(View.GONE)

            customLoggerClient.logView(SubscriptionLogs.getUpdatePayLinks())
        }
    }

    /**
     * Reached from onPurchasePending; it is the only screen that passes isExpiring true, so its
     * first message turns orange and becomes clickable.
     */
    private fun showResumeScreen() {
        with(requireView()) {
            bindHeader(
                R.string.subscription_resume_top_word_expiration_date_approaching,
                R.drawable.ybkup_img_2tb_caution,
                R.dimen.subscription_resume_top_text_width,
                R.dimen.subscription_suspend_image_width,
                R.dimen.subscription_suspend_image_height,
                View.VISIBLE
            )

            bindDescription(
                R.string.subscription_resume_subscription_plan_expiration_title,
                R.string.subscription_resume_subscription_plan_expiration_message,
                R.string.subscription_resume_subscription_plan_continue_after_expiration_title,
                R.string.subscription_resume_subscription_plan_continue_after_expiration_message,
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE,
                true
            )

            bindButtons(
                R.string.subscription_resume_button,
                View.GONE,
                View.VISIBLE
            )

            bindLinks(View.GONE)

            customLoggerClient.logView(SubscriptionLogs.getPlanRsLinks())
        }
    }

    /**
     * Sets the top spacer visibility, the header text and its maximum width, and the header image
     * and its size, with every dimension resource turned into pixels through the fragment's
     * resources.
     */
    private fun View.bindHeader(
        headerWordRes: Int,
        imageRes: Int,
        textWidthRes: Int,
        imageWidthRes: Int,
        imageHeightRes: Int,
        topSpaceVisibility: Int
    ) {
        // Every lookup here ends in !!, so a layout without any of these ids throws
        // NullPointerException.
        this.findViewById<View>(R.id.item_header_top_space)!!.visibility = topSpaceVisibility
        this.findViewById<TextView>(R.id.item_header_text)!!.setText(headerWordRes)
        this.findViewById<TextView>(R.id.item_header_text)!!.setMaxWidth(
            this@SubscriptionCancelFragment.resources.getDimensionPixelSize(textWidthRes)
        )
        this.findViewById<ImageView>(R.id.item_header_image)!!.setImageResource(imageRes)
        // Width and height are written into the image's existing layout params instead of new
        // params being created.
        this.findViewById<ImageView>(R.id.item_header_image)!!.layoutParams.width =
            this@SubscriptionCancelFragment.resources.getDimensionPixelSize(imageWidthRes)
        this.findViewById<ImageView>(R.id.item_header_image)!!.layoutParams.height =
            this@SubscriptionCancelFragment.resources.getDimensionPixelSize(imageHeightRes)
    }

    /**
     * The first title has no visibility argument and is left as the layout sets it; only the first
     * message, second title and second message visibilities are changed.
     */
    private fun View.bindDescription(
        firstTitleRes: Int,
        firstMessageRes: Int,
        secondTitleRes: Int,
        secondMessageRes: Int,
        firstMessageVisibility: Int,
        secondTitleVisibility: Int,
        secondMessageVisibility: Int,
        isExpiring: Boolean
    ) {
        this.findViewById<TextView>(R.id.item_description_title_1)!!.setText(firstTitleRes)
        this.findViewById<TextView>(R.id.item_description_message_1)!!.setText(firstMessageRes)
        this.findViewById<TextView>(R.id.item_description_title_2)!!.setText(secondTitleRes)
        this.findViewById<TextView>(R.id.item_description_message_2)!!.setText(secondMessageRes)

        this.findViewById<TextView>(R.id.item_description_message_1)!!.visibility =
            firstMessageVisibility
        this.findViewById<TextView>(R.id.item_description_title_2)!!.visibility =
            secondTitleVisibility
        this.findViewById<TextView>(R.id.item_description_message_2)!!.visibility =
            secondMessageVisibility

        // When isExpiring is false, the colour and click listener of the first message are left as
        // they are.
        if (isExpiring) {
            val context = requireContext()
            this.findViewById<TextView>(R.id.item_description_message_1)!!
                .setTextColor(ContextCompat.getColor(context, R.color.orange))

            // A tap on the message goes to handleActionClick with the expiration message id, which
            // is logged as cnf_exp with lnk.
            this.findViewById<TextView>(R.id.item_description_message_1)!!.setOnClickListener(
                ::onResumeExpirationClicked
            )
        }
    }

    /**
     * Only the how-to-cancel link takes the visibility argument; the six footer links get their
     * listeners whatever the visibility is.
     */
    private fun View.bindLinks(visibility: Int) {
        this.findViewById<View>(R.id.item_link_check_how_to_cancel)!!.visibility = visibility

        this.findViewById<View>(R.id.item_link_check_how_to_cancel)!!.setOnClickListener(
            ::onSupportClicked
        )
        this.findViewById<View>(R.id.link_text_terms)!!.setOnClickListener(::onTermsClicked)
        this.findViewById<View>(R.id.link_text_privacy_policy)!!.setOnClickListener(::onPrivacyPolicyClicked)
        this.findViewById<View>(R.id.link_text_privacy_center)!!.setOnClickListener(::onPrivacyCenterClicked)
        this.findViewById<View>(R.id.link_text_law)!!.setOnClickListener(::onLawClicked)
        this.findViewById<View>(R.id.link_text_guideline)!!.setOnClickListener(::onGuidelineClicked)
        this.findViewById<View>(R.id.link_text_overseas_use)!!.setOnClickListener(::onOverseasUseClicked)
    }

    private fun View.bindButtons(
        wordsRes: Int,
        defaultButtonVisibility: Int,
        resumeButtonVisibility: Int
    ) {
        // One listener captures wordsRes, so whichever button is tapped reports the current
        // state's label; binding again replaces both listeners.
        val onClick = View.OnClickListener {
            onActionButtonClicked(wordsRes, it)
        }

        this.findViewById<Button>(R.id.btn_subscription_cancel)!!.setOnClickListener(onClick)
        this.findViewById<Button>(R.id.btn_subscription_resume)!!.setOnClickListener(onClick)

        this.findViewById<Button>(R.id.btn_subscription_cancel)!!.setText(wordsRes)
        this.findViewById<Button>(R.id.btn_subscription_resume)!!.setText(wordsRes)
        // In each state shown here exactly one of the two buttons is visible and the other is
        // GONE.
        this.findViewById<Button>(R.id.btn_subscription_cancel)!!.visibility = defaultButtonVisibility
        this.findViewById<Button>(R.id.btn_subscription_resume)!!.visibility = resumeButtonVisibility
    }

    private fun onActionButtonClicked(wordsRes: Int, view: View) {
        handleActionClick(wordsRes)
    }

    private fun onSupportClicked(view: View) {
        openSupportPage()
    }

    /**
     * Passes the expiration message id rather than a button label, which selects the link entry in
     * handleActionClick.
     */
    private fun onResumeExpirationClicked(view: View) {
        handleActionClick(R.string.subscription_resume_subscription_plan_expiration_message)
    }

    // Opens the store's subscription page; the clicked label decides which action is logged.
    private fun handleActionClick(wordsRes: Int) {
        val url = "https://play.google.com/store/account/subscriptions"
        BrowserLauncher.launch(activity, url)

        // A label that isn't listed opens the page without logging. Example: the using-plan state
        // and both duplicate states all pass subscription_cancel_button, so each logs plan_cn with
        // btn.
        when (wordsRes) {
            R.string.subscription_cancel_button -> customLoggerClient.logClick(
                "plan_cn", "btn"
            )
            R.string.subscription_resume_button -> customLoggerClient.logClick(
                "plan_rs", "btn"
            )
            R.string.subscription_resume_subscription_plan_expiration_message -> customLoggerClient.logClick(
                "cnf_exp", "lnk"
            )
            R.string.subscription_suspend_resume_button -> customLoggerClient.logClick(
                "upd_pay", "btn"
            )
        }
    }

    private fun onTermsClicked(view: View) {
        openTermsPage()
    }

    private fun onPrivacyPolicyClicked(view: View) {
        openPrivacyPolicy()
    }

    private fun onPrivacyCenterClicked(view: View) {
        openPrivacyCenter()
    }

    private fun onLawClicked(view: View) {
        openLawPage()
    }

    private fun onGuidelineClicked(view: View) {
        openGuidelinePage()
    }

    private fun onOverseasUseClicked(view: View) {
        openOverseasUsePage()
    }

    /**
     * Each open method launches its page with the fragment's activity and then logs a pair of
     * keys; the six footer links share othinfo as the first key and differ only in the second.
     */
    private fun openSupportPage() {
        val url = "https://support.google.com/googleplay/answer/7018481"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("support", "lnk")
    }

    private fun openTermsPage() {
        val url = "https://www.company.example/ja/company/terms/"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "rule")
    }

    private fun openPrivacyPolicy() {
        val url = "https://www.company.example/ja/company/privacypolicy/"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "pvcyplc")
    }

    private fun openPrivacyCenter() {
        val url = "https://privacy.company.example/ja/"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "pvcyctr")
    }

    private fun openLawPage() {
        val url = "https://backup-service.example/info/android/tokusho/?content_only=1"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "law")
    }

    private fun openGuidelinePage() {
        val url = "https://backup-service.example/info/guideline/?content_only=1"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "attention")
    }

    private fun openOverseasUsePage() {
        val url = "https://support.example/PccOverseasuse/s/article/H000013813"
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("othinfo", "overseas")
    }

    /**
     * Only logs the close click and opens nothing; it also needs initLoggers to have run.
     */
    override fun onCloseClicked() {
        customLoggerClient.logClick("nav", "close")
    }

    /**
     * A pending purchase maps to the expiration-approaching screen.
     */
    override fun onPurchasePending() {
        showResumeScreen()
    }

    /**
     * This callback and the other empty ones leave the screen exactly as it is.
     */
    override fun onProductsLoaded() {
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
    }

    override fun onNoProductsFound() {
    }

    /**
     * When no purchases are found, the suspended screen replaces whatever state was shown.
     */
    override fun onNoPurchasesFound() {
        showSuspendedScreen()
    }

    override fun onPurchaseUnavailable() {
    }

    override fun onBillingError(responseCode: Int) {
    }

    /**
     * Purchases are queried only after setup reports it has finished, and the outcome comes back
     * through the listener callbacks in this class.
     */
    override fun onSetupFinished() {
        subscriptionLifecycle.queryPurchases()
    }

    override fun onNetworkUnavailable() {
    }

    /**
     * One flag picks the page data and the screen-view name together: true gives the overlap pair
     * and false the confirm pair. Each call replaces both loggers.
     */
    override fun initLoggers(duplicateCancelation: Boolean) {
        val pageData = if (duplicateCancelation) {
            AnalyticsLogger.PageData.SUBSCRIPTION_CANCEL_OVERLAP
        } else {
            AnalyticsLogger.PageData.SUBSCRIPTION_CANCEL_CONFIRM
        }

        val actionName = if (duplicateCancelation) {
            "setting-planoverlap"
        } else {
            "setting-planconfirm"
        }

        // requireContext throws if the fragment is not attached when the loggers are created.
        customLoggerClient = AnalyticsLogger(requireContext(), pageData)
        userActionLoggerClient = ScreenViewTracker(actionName)
    }
}
