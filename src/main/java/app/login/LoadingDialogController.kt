/*
 * Shows and hides a progress dialog fragment in the activity under the given tag and tracks at
 * most one instance. showDialog first dismisses the fragment it created last time, then adds a new
 * one that carries a loading message under the "Message" argument key.
 */
package app.login

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class LoadingDialogController(private val activity: FragmentActivity, private val dialogTag: String) {
    private var dialogFragment: ProgressDialogFragment? = null

    fun dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment?.dismissAllowingStateLoss()
        }
    }

    fun showDialog() {
        if (dialogFragment != null) {
            dialogFragment?.dismissAllowingStateLoss()
        }
        dialogFragment = ProgressDialogFragment.newInstance().apply {
            arguments = Bundle().apply {
                this.putString("Message", "読み込み中...")
            }
        }
        activity.supportFragmentManager.beginTransaction().apply {
            add(dialogFragment!!, dialogTag)
            commit()
        }
    }


}
