/*
 * Shows a blocking alert about an unavailable area and, when configured, opens a web page from it.
 * create stores an AlertConfig in the arguments under the key that onCreateDialog reads back;
 * without that config, a plain fixed-text dialog is shown instead. With a config, a null title or
 * message falls back to string resources, a button is added only for a valid URL, and its click
 * handler is attached once the dialog is shown. openUrl tries a fixed list of browser packages in
 * order and then any app.
 */
package app.availablearea

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.yrequiredcondition.config.AvailableAreaCheckConfiguration.AlertConfig

/**
 * 利用可能地域エラーダイアログ
 */
class AvailableAreaDialogFragment : DialogFragment() {

    /**
     * Fallback dialog with fixed resource text and no buttons; its cancelability is left at the
     * default, unlike the configured dialog.
     */
    private fun createAlertDialog(): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(getString(R.string.available_area_error_title))
            .setMessage(getString(R.string.available_area_error_message))
            .create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertConfig =
            arguments?.getParcelable<AlertConfig>("yrequiredcondition_available_area")
                ?: return createAlertDialog()
        val title = alertConfig.title ?: getString(R.string.yrequiredcondition_available_area_dialog_title)
        val message = alertConfig.message ?: getString(R.string.yrequiredcondition_available_area_dialog_message)

        // The fragment and the dialog are both made non-cancelable and outside taps are ignored,
        // so the back key and taps outside do not close it; in this class only onConfirmClicked
        // dismisses it.
        isCancelable = false
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        // isValidUrl is false for a null or malformed URL, so such a config gets no button at all;
        // the listener is null because onDialogShown installs the real handler.
        if (URLUtil.isValidUrl(alertConfig.url)) {
            builder.setPositiveButton(getString(R.string.available_area_dialog_button), null)
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // このリスナーはボタンを押したときにダイアログが閉じないようにするためのもの
        dialog.setOnShowListener(
            DialogInterface.OnShowListener { d: DialogInterface? ->
                onDialogShown(dialog, this, alertConfig, d)
            },
        )

        return dialog
    }

    companion object {
        private fun onDialogShown(
            dialog: AlertDialog,
            fragment: AvailableAreaDialogFragment,
            config: AlertConfig,
            d: DialogInterface?
        ) {
            // Buttons can be looked up only once the dialog is shown, hence the show listener; a
            // click listener set on the button view replaces the dialog's own handler that would
            // dismiss it.
            val dialogInterface = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            dialogInterface?.setOnClickListener { clickView: View ->
                onConfirmClicked(
                    fragment,
                    config,
                    dialog,
                    clickView
                )
            }
        }

        private fun onConfirmClicked(
            fragment: AvailableAreaDialogFragment,
            config: AlertConfig,
            dialog: AlertDialog,
            clickView: View
        ) {
            // activity is null once the fragment is detached; then no browser opens, but the
            // keepDialog rule below still applies.
            val activity = fragment.activity
            activity?.let {
                openUrl(it, config.url)
            }

            if (!config.keepDialog) {
                dialog.dismiss()
            }
        }

        fun create(config: AlertConfig): AvailableAreaDialogFragment {
            val dialog = AvailableAreaDialogFragment()
            dialog.arguments = bundleOf(
                "yrequiredcondition_available_area" to config
            )
            return dialog
        }

        fun openUrl(activity: Activity, url: String?) {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The same Intent is reused, with each attempt setting its package, and the first
            // start that does not throw ends the search; for example, a device with only Firefox
            // falls through Chrome to Firefox.
            if (tryLaunchWithPackages(
                    activity,
                    browserIntent,
                    listOf(
                        "com.android.chrome",
                        "org.mozilla.firefox",
                        "com.microsoft.emmx",
                        "com.sec.android.app.sbrowser", // Samsung Internet
                        "com.android.browser"
                    )
                )
            ) {
                return
            }

            tryLaunchBrowser(null, activity, browserIntent)
        }

        fun tryLaunchWithPackages(
            activity: Activity,
            intent: Intent,
            packages: List<String>
        ): Boolean {
            for (packageName in packages) {
                if (tryLaunchBrowser(packageName, activity, intent)) {
                    return true
                }
            }

            return false
        }

        /**
         * A null or empty name clears the package so any app may handle the URL; returns true only
         * if startActivity returns normally, and exceptions other than ActivityNotFoundException
         * reach the caller.
         */
        private fun tryLaunchBrowser(packageName: String?, activity: Activity, intent: Intent): Boolean {
            try {
                if (packageName == null || packageName.isEmpty()) {
                    intent.setPackage(null)
                } else {
                    intent.setPackage(packageName)
                }

                activity.startActivity(intent)

                return true
            } catch (throwable: ActivityNotFoundException) {
                return false
            }
        }
    }
}
