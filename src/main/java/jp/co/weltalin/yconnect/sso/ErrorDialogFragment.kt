/*
 * Shows a configurable alert dialog and reports how it was closed. show() packs an
 * ErrorDialogConfig into the fragment arguments, onCreate reads it back, and onCreateDialog builds
 * the title, message and buttons from it. Button clicks and cancellation go to the host activity
 * when it implements Listener, held through a WeakReference; otherwise a no-op listener is used.
 * Each button handler notifies the listener first, then dismisses.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference

class ErrorDialogFragment : DialogFragment() {
    /**
     * Dialog settings carried in the arguments Bundle. requestCode is never shown on screen and
     * lets a listener tell dialogs apart through errorDialogConfig. A null title or
     * negativeButtonText means no title or no second button.
     */
    class ErrorDialogConfig(
        val requestCode: Int,
        val message: String,
        val title: String? = null,
        val positiveButtonText: String = "OK",
        val negativeButtonText: String? = null
    ) : Parcelable {
        /**
         * Field order here must match the read order in createFromParcel. message and
         * positiveButtonText are non-null Kotlin types, which is what the !! on reading them
         * relies on.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(requestCode)
            out.writeString(message)
            out.writeString(title)
            out.writeString(positiveButtonText)
            out.writeString(negativeButtonText)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ErrorDialogConfig) return false

            if (requestCode != other.requestCode) return false
            if (message != other.message) return false
            if (title != other.title) return false
            if (positiveButtonText != other.positiveButtonText) return false
            if (negativeButtonText != other.negativeButtonText) return false

            return true
        }

        /**
         * Combines all five fields with the usual multiply-by-31 scheme, with a null field adding
         * 0, so configs that equals treats as equal get the same hash.
         */
        override fun hashCode(): Int {
            var result = requestCode.hashCode()
            result = 31 * result + message.hashCode()
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + positiveButtonText.hashCode()
            result = 31 * result + (negativeButtonText?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ErrorDialogConfig(requestCode=$requestCode, message=$message, title=$title, positiveButtonText=$positiveButtonText, negativeButtonText=$negativeButtonText)"
        }

        companion object CREATOR : Parcelable.Creator<ErrorDialogConfig> {
            override fun createFromParcel(parcel: Parcel): ErrorDialogConfig {
                return ErrorDialogConfig(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ErrorDialogConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    interface Listener {
        fun onPositiveClick(fragment: ErrorDialogFragment) {}
        fun onNegativeClick(fragment: ErrorDialogFragment) {}
        fun onDialogCancel(fragment: ErrorDialogFragment) {}
    }

    class EmptyListener : Listener

    /**
     * Set in onAttach, before any click or cancel can arrive. get() may return null, so every call
     * site uses ?.
     */
    private lateinit var listener: WeakReference<Listener>
    lateinit var errorDialogConfig: ErrorDialogConfig

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fall back to a no-op listener when the host does not implement Listener.
        runCatching {
            listener = WeakReference(context as Listener)
        }.onFailure {
            listener = WeakReference(EmptyListener())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment was not created through show(), since only that path stores the
        // config under this key.
        errorDialogConfig = arguments?.getParcelable("ERROR_DIALOG_CONFIG_KEY") ?: throw IllegalStateException("ErrorDialogConfig can not be null")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity can be null")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(errorDialogConfig.title)
        builder.setMessage(errorDialogConfig.message)

        builder.setPositiveButton(errorDialogConfig.positiveButtonText) { dialog, which ->
            handlePositiveClick(this, dialog, which)
        }

        // Only a non-null negativeButtonText adds a second button; otherwise the dialog has the
        // positive button alone.
        errorDialogConfig.negativeButtonText?.let { text ->
            builder.setNegativeButton(text) { dialog, which ->
                handleNegativeClick(this, dialog, which)
            }
        }
        return builder.create()
    }

    /**
     * Runs on back press or an outside touch. The button handlers dismiss rather than cancel, so
     * they do not reach onDialogCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.get()?.onDialogCancel(this)
    }

    companion object {
        private fun handlePositiveClick(fragment: ErrorDialogFragment, di: DialogInterface, i: Int) {
            fragment.listener.get()?.onPositiveClick(fragment)
            // dismissAllowingStateLoss lets a click that lands after the host has saved its state
            // close the dialog without throwing.
            fragment.dismissAllowingStateLoss()
        }

        private fun handleNegativeClick(fragment: ErrorDialogFragment, di: DialogInterface, i: Int) {
            fragment.listener.get()?.onNegativeClick(fragment)
            fragment.dismissAllowingStateLoss()
        }

        fun show(
            fragmentManager: FragmentManager,
            tag: String,
            errorDialogConfig: ErrorDialogConfig
        ) {
            val fragment = ErrorDialogFragment()
            val args = Bundle().apply {
                putParcelable("ERROR_DIALOG_CONFIG_KEY", errorDialogConfig)
            }
            fragment.arguments = args
            // The fragment is added without a container, so only its dialog is shown. The tag lets
            // callers find it again in fragmentManager, and commitAllowingStateLoss allows showing
            // it after state is saved.
            fragmentManager.beginTransaction().apply { add(fragment, tag) }.commitAllowingStateLoss()
        }
    }
}
