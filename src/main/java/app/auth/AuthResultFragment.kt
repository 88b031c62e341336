/*
 * Shows a result screen with a close button and logs a promotion view when the view is created. On
 * close it logs a click, returns the service_url argument to the hosting activity as an OK result
 * and finishes it. Both logs go through the object from YJLoginManager.getNotification() and are
 * skipped when that is null.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.analytics2.EventGroup
import resources.IdRes
import resources.LayoutIds
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt

class AuthResultFragment : Fragment() {

    companion object {
        /**
         * Shared by all instances: one group named contents holding the close entry. sendLinkLog
         * reads its first entry, so the group must stay non-empty or first() throws.
         */
        private val linkData = EventGroup("contents").apply {
            add("close", "0")
        }

        /**
         * The URL, which may be null, travels in the arguments bundle so it survives fragment
         * re-creation and is read back in onCloseClicked.
         */
        fun newInstance(serviceUrl: String?): AuthResultFragment {
            return AuthResultFragment().apply {
                arguments = Bundle().apply {
                    putString("service_url", serviceUrl)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.authResult, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sendPromotionUlt()
        requireView().findViewById<Button>(IdRes.closeButton)!!.setOnClickListener { view -> onCloseClicked(view) }
    }

    private fun sendLinkLog(line: EventGroup) {
        val loginManager = YJLoginManager.getInstance()
        // Nothing is sent when getNotification() returns null, or when any later field is null.
        val duidStore = loginManager.getNotification() ?: return
        val ad = line.name ?: return
        val automation = line.entries.first().key ?: return
        val type = line.entries.first().value ?: return
        duidStore.sendClickLog(ad, automation, type)
    }

    private fun onCloseClicked(view: View) {
        // Disabling the button first stops a second tap within one second from running this
        // handler again.
        disableViewBriefly(view)
        sendLinkLog(linkData)
        val intent = Intent().apply {
            // Missing arguments give a null extra, which the caller receives as is.
            putExtra("service_url", arguments?.getString("service_url"))
        }
        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    fun disableViewBriefly(view: View) {
        view.isEnabled = false
        // Handler() binds to the calling thread's Looper. Called from the click listener, that is
        // the main thread, and the view is re-enabled after 1000 ms.
        Handler().postDelayed({ enableView(view) }, 1000)
    }

    private fun enableView(view: View) {
        view.isEnabled = true
    }

    fun sendPromotionUlt() {
        val loginManager = YJLoginManager.getInstance()
        val duidStore = loginManager.getNotification() ?: return
        // The token state is read when the view is created, so it reflects login at that moment.
        val ultParameter = YConnectUlt.buildActionParams(
            "promotion",
            YJLoginManager.hasValidToken(requireContext()),
            "fido_promo_registered",
            "success"
        )
        // The view log carries the same linkData group that the close click later sends.
        val lines = listOf(linkData)
        duidStore.sendViewLog(ultParameter, lines)
    }

}
