/*
 * Shows or dismisses the single AvailableAreaDialogFragment kept under one fixed fragment tag, so
 * both methods look up the same instance.
 */
package app.area

import android.app.Dialog
import androidx.fragment.app.FragmentManager
import app.availablearea.AvailableAreaDialogFragment
import jp.co.weltalin.android.yrequiredcondition.config.AvailableAreaCheckConfiguration

/**
 * エリアダイアログの表示・非表示を処理するクラス
 */
class AreaDialogManager() {

    private fun isDialogShowing(dialog: Dialog?): Boolean {
        // A fragment whose dialog is still null counts as not showing.
        return dialog?.isShowing ?: false
    }

    fun dismissAreaDialog(manager: FragmentManager) {
        // Does nothing when no fragment has the tag, or when the tagged fragment is of another
        // type.
        val fragment = manager.findFragmentByTag("jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog")
        if (fragment is AvailableAreaDialogFragment) {
            if (isDialogShowing(fragment.dialog)) {
                // 表示中の場合のみダイアログを閉じる
                fragment.dismiss()
            }
        }
    }

    fun showAreaDialog(manager: FragmentManager, config: AvailableAreaCheckConfiguration.AlertConfig) {
        val fragment = manager.findFragmentByTag("jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog")
        // A tagged fragment that exists but is not showing does not block this, so a fresh
        // fragment is added under the same tag.
        if (fragment is AvailableAreaDialogFragment) {
            if (isDialogShowing(fragment.dialog)) {
                // すでに表示されている場合は何もしない
                return
            }
        }

        // ダイアログを表示
        val dialogFragment = AvailableAreaDialogFragment.create(config)
        dialogFragment.show(manager, "jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog")
    }
}
