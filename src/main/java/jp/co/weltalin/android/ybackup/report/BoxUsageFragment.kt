/*
 * Fragment that shows storage usage as a text line and a two-part bar, plus an add-storage row
 * that opens the subscription screen. onCreateView builds a BoxHomePresenterImpl. The presenter is
 * started in onActivityCreated and paused in onPause, and it calls back through the BoxHomeView
 * methods. Every view update first checks isAdded, !isRemoving and a non-null view, so callbacks
 * that arrive after the view is gone are dropped. When the host activity implements
 * BoxUsageListener, it is told when the add-storage row is shown or clicked.
 */
package jp.co.weltalin.android.ybackup.report

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import boxhome.BoxHomePresenter
import boxhome.BoxHomePresenterImpl
import boxhome.BoxHomeView
import app.core.BaseListener
import app.core.ComponentFactory
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity
import app.ui.anim.AnimationHelper
import app.ui.anim.FileSizeFormatter

class BoxUsageFragment : Fragment(), BoxHomeView {

    /**
     * Assigned in onCreateView or through setPresenter. start runs in onActivityCreated, which
     * comes after onCreateView in the fragment lifecycle.
     */
    private lateinit var presenter: BoxHomePresenter

    /**
     * Stays null unless the host activity implements BoxUsageListener. It is cleared on detach so
     * the fragment does not keep the activity.
     */
    private var listener: BoxUsageListener? = null
    /**
     * Wait applied before showBoxSummary draws the text and bars.
     */
    private val delayMillis: Long = 200

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // checkNotNull throws IllegalStateException if the fragment has no context.
        val context = checkNotNull(context)
        val boxFileQuery = ComponentFactory.createBoxFileQuery(context)
        val boxFileRequest = ComponentFactory.createBoxFileRequest(context)
        val boxFileLoader = ComponentFactory.createBoxFileLoader(context)
        presenter = BoxHomePresenterImpl(this, boxFileQuery, boxFileRequest, boxFileLoader)
        return inflater.inflate(R.layout.fragment_box_usage, container, false)
    }

    override fun setPresenter(t: BoxHomePresenter) {
        presenter = t
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.start()
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The test uses the host activity, not the context passed in.
        val activity = activity
        if (activity is BoxUsageListener) {
            listener = activity
        }
    }

    override fun onDetach() {
        super.onDetach()
        // let only guards against null; the block simply clears the field.
        listener?.let {
            listener = null
        }
    }

    /**
     * Unlimited users see only the used size. Otherwise free space is max minus used, clamped at
     * zero, and placed between the three string pieces. For example, used 12 GB and max 10 GB
     * gives 0 free, not a negative size.
     */
    private fun formatStorageText(used: Long, max: Long, isUnlimitedUser: Boolean): String {
        if (isUnlimitedUser) {
            return FileSizeFormatter.formatSize(used)
        }
        val diff = Math.max(max.minus(used), 0)
        return (getString(R.string.item_text_settings_storage_free_1)
                + FileSizeFormatter.formatSize(diff)
                + getString(R.string.item_text_settings_storage_free_2)
                + FileSizeFormatter.formatSize(max)
                + getString(R.string.item_text_settings_storage_free_3))
    }

    /**
     * Builds the same three-piece sentence with the no-data text in place of both sizes.
     * showLoading shows it until a summary arrives.
     */
    private fun unknownStorageText(): String {
        return (getString(R.string.item_text_settings_storage_free_1)
                + getString(R.string.item_text_settings_storage_no_data)
                + getString(R.string.item_text_settings_storage_free_2)
                + getString(R.string.item_text_settings_storage_no_data)
                + getString(R.string.item_text_settings_storage_free_3))
    }

    private fun openSubscription() {
        val context = checkNotNull(context)
        val intent = SubscriptionActivity.createDefaultIntent(context)
        startActivity(intent)
    }

    /**
     * Shows the add-storage row and attaches its click handler. onAddStorageShown fires every time
     * this runs while the view exists.
     */
    override fun showMemberInfo() {
        val view = view
        if (isAdded && !isRemoving && view != null) {
            val addStorage = view.findViewById<LinearLayout>(R.id.item_box_usage_add_storage)!!
            addStorage.visibility = View.VISIBLE

            view.findViewById<Button>(R.id.button_box_usage_add_storage)!!.setOnClickListener {
                openSubscription()
                listener?.apply {
                    onAddStorageClicked()
                }
            }
            listener?.apply {
                onAddStorageShown()
            }
        }
    }

    /**
     * Applies the target weight at once, with no animation. Reassigning layoutParams is what makes
     * the layout take the new weight.
     */
    private fun setBarWeight(bar: LinearLayout, from: Float, to: Float) {
        val lp = bar.layoutParams as LinearLayout.LayoutParams
        lp.weight = to
        bar.layoutParams = lp
    }

    private fun animateBarWeight(bar: LinearLayout, from: Float, to: Float) {
        // A target of zero is applied directly and skips the animation.
        if (to == 0F) {
            val lp = bar.layoutParams as LinearLayout.LayoutParams
            lp.weight = to
            bar.layoutParams = lp
            return
        }
        AnimationHelper.startWeightAnimation(bar, DecelerateInterpolator(2.5F), from, to)
    }

    /**
     * Both bars share a weightSum equal to max, so each bar's width is its byte count over max.
     * With max 100, used 30 and other 20, the bars fill 30% and 20% and leave 50% empty.
     */
    private fun updateStorageBar(used: Long, other: Long, max: Long, isUnlimitedUser: Boolean, animate: Boolean) {
        val view = view
        if (isAdded && !isRemoving && view != null) {
            val bars = view.findViewById<LinearLayout>(R.id.item_box_usage_storage_bar_container)!!
            val usedBar = view.findViewById<LinearLayout>(R.id.item_box_usage_storage_bar_used)!!
            val otherBar = view.findViewById<LinearLayout>(R.id.item_box_usage_storage_bar_other)!!
            val unlimitedBar = view.findViewById<TextView>(R.id.text_box_usage_storage_unlimited_bar)!!
            val usedData = view.findViewById<TextView>(R.id.text_box_usage_storage_backup_data)!!
            val otherData = view.findViewById<TextView>(R.id.text_box_usage_storage_other_data)!!

            if (isUnlimitedUser) {
                bars.visibility = View.GONE
                unlimitedBar.visibility = View.VISIBLE
                usedData.visibility = View.GONE
                otherData.visibility = View.GONE
            } else {
                bars.visibility = View.VISIBLE
                bars.weightSum = max.toFloat()

                // When animated, each bar grows from a weight of zero to its value.
                if (animate) {
                    animateBarWeight(usedBar, 0F, used.toFloat())
                    animateBarWeight(otherBar, 0F, other.toFloat())
                } else {
                    setBarWeight(usedBar, 0F, used.toFloat())
                    setBarWeight(otherBar, 0F, other.toFloat())
                }

                unlimitedBar.visibility = View.GONE
                usedData.visibility = View.VISIBLE
                otherData.visibility = View.VISIBLE
            }
        }
    }

    private fun updateStorageText(used: Long, max: Long, isUnlimitedUser: Boolean) {
        val view = view
        if (isAdded && !isRemoving && view != null) {
            view.findViewById<TextView>(R.id.item_param)!!.text = formatStorageText(used, max, isUnlimitedUser)
        }
    }

    /**
     * other is uploaded minus used, so with uploaded 50 and used 30 the other bar gets 20. The
     * text shows the uploaded total against max. The update is posted to the main looper after
     * delayMillis, so the guards inside are checked at that later time, and the post is not
     * cancelled in onPause.
     */
    override fun showBoxSummary(used: Long, uploaded: Long, max: Long, isUnlimitedUser: Boolean, animate: Boolean) {
        val other = uploaded - used
        Handler(Looper.getMainLooper()).postDelayed({
            updateStorageText(uploaded, max, isUnlimitedUser)
            updateStorageBar(used, other, max, isUnlimitedUser, animate)
        }, delayMillis)
    }

    override fun showLoading() {
        val view = view
        if (isAdded && !isRemoving && view != null) {
            val param = view.findViewById<TextView>(R.id.item_param)!!
            param.text = unknownStorageText()
        }
    }

    /**
     * Hides the add-storage row; showMemberInfo is what makes it visible again.
     */
    override fun hideLoading() {
        val view = view
        if (isAdded && !isRemoving && view != null) {
            val addStorage = view.findViewById<LinearLayout>(R.id.item_box_usage_add_storage)!!
            addStorage.visibility = View.GONE
        }
    }

    /**
     * Implemented by the host activity to receive add-storage events.
     */
    interface BoxUsageListener :
        BaseListener {
        fun onAddStorageShown()
        fun onAddStorageClicked()
    }
}
