/*
 * Tutorial page that reports its events and sizes one label to the screen. onAttach creates the
 * event handler from the host activity; onScreenShown reports the screen event, and the permission
 * button reports granted or requesting depending on the client's check. onViewCreated wires the
 * button and then moves the txt_follower label down by a margin chosen from the screen height in
 * dp.
 */
package app.tutorial

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.factory.ClientFactory
import app.util.DisplayUtils
import tutorialevent.TutorialEvent
import tutorialevent.TutorialEventHandler
import jp.co.weltalin.android.ybackup.R

/**
 * Tutorial page about notification permission. It only reports screen and button events through
 * TutorialEventHandler and never asks for the permission itself.
 */
class NotificationPermissionFragment : Fragment(), ScreenShownListener {

    /**
     * Set in onAttach; onScreenShown and button clicks must come after attach, or reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mTutorialEventTransfer: TutorialEventHandler

    companion object {
        @JvmStatic
        fun newInstance(): NotificationPermissionFragment {
            return NotificationPermissionFragment()
        }

        /**
         * A new client is created on every click; when the permission is already held the event is
         * POST_NOTIFICATIONS_PERMISSION_HAS_GRANTED, otherwise REQUESTING, and the handler acts on
         * it.
         */
        private fun onPermissionButtonClick(fragment: NotificationPermissionFragment, view: View) {
            val context = fragment.requireContext()
            val fidoClient = ClientFactory.createFidoClient(context)
            val event = if (fidoClient.hasNotificationPermission()) {
                TutorialEvent.POST_NOTIFICATIONS_PERMISSION_HAS_GRANTED
            } else {
                TutorialEvent.POST_NOTIFICATIONS_PERMISSION_REQUESTING
            }
            fragment.mTutorialEventTransfer.handle(event)
        }
    }

    private fun adjustFollowerMargin(containerView: View) {
        val screenHeightDp = DisplayUtils.getScreenHeightDp(requireContext())
        // Height is in dp. For example, a 400dp screen gets 138dp and a 600dp screen gets 206dp,
        // converted to pixels below. The value is set as the top margin.
        val followerBottomMargin = if (screenHeightDp < 590) {
            138
        } else {
            206
        }

        // The layout must contain txt_follower with margin-aware layout params; only the top
        // margin changes and the other three are kept.
        val followerTextView = containerView.findViewById<TextView>(R.id.txt_follower)!!
        val params = followerTextView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(
            params.leftMargin,
            DisplayUtils.dpToPx(requireContext(), followerBottomMargin),
            params.rightMargin,
            params.bottomMargin
        )
        // Assigning the params back makes the view apply the new margin.
        followerTextView.layoutParams = params
    }

    override fun onScreenShown(pager: ViewPager) {
        mTutorialEventTransfer.handle(TutorialEvent.POST_NOTIFICATIONS_PERMISSION_SCREEN_SHOWED)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mTutorialEventTransfer = TutorialEventHandler(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_facilitate_notification_permissions,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_permission)!!.setOnClickListener { v: View ->
            onPermissionButtonClick(this, v)
        }

        adjustFollowerMargin(view)
    }
}
