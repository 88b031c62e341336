/*
 * The service URL put into the arguments by newInstance flows into both exits: the register intent
 * and the RESULT_OK result. The host must be a FidoPromotionActivity, because onRegisterClicked
 * casts to it and launches through its registerLauncher.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import jp.co.weltalin.yconnect.sso.fido.FidoPromotionActivity
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterActivity
import resources.IdRes
import resources.LayoutIds

/**
 * Offers to register the device's biometrics for login. Registering runs FidoRegisterActivity
 * through the host's registerLauncher; "later" ends the promotion with RESULT_OK and the service
 * URL, so the login it interrupted goes on.
 */
class PromotionFragment : Fragment() {

    companion object {
        /**
         * A null serviceUrl is stored as null, and both buttons then pass null on.
         */
        fun newInstance(serviceUrl: String?): PromotionFragment {
            return PromotionFragment().apply {
                arguments = Bundle().apply {
                    putString("service_url", serviceUrl)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.promotion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! fails with a NullPointerException if the inflated layout lacks either button id.
        view.findViewById<Button>(IdRes.registerButton)!!.setOnClickListener { onRegisterClicked() }
        view.findViewById<Button>(IdRes.closeButton)!!.setOnClickListener { onCloseClicked() }
    }

    private fun onRegisterClicked() {
        // Throws ClassCastException when the fragment is hosted by any other activity.
        val activity = requireActivity() as FidoPromotionActivity
        val intent = FidoRegisterActivity.createIntent(
            activity.applicationContext,
            arguments?.getString("service_url"),
            isHandleActivityResult = true
        )
        // The outcome arrives in the host's launcher callback; this fragment neither finishes nor
        // sets a result on this path.
        activity.registerLauncher.launch(intent)
    }

    private fun onCloseClicked() {
        val intent = Intent().apply {
            putExtra("service_url", arguments?.getString("service_url"))
        }
        val activity = requireActivity()
        // The result is set before finish so that the caller of the host activity receives it.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
