/*
 * The three success outcomes of an update check; only ShouldShowDialog carries data, the matched
 * notice.
 */
package app.update2

import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice

sealed class UpdateCheckState {
    object NoTargetUpdateNotice : UpdateCheckState()
    object NotPassedIntervalNotice : UpdateCheckState()
    // 更新案内ダイアログを表示すべき状態
    data class ShouldShowDialog(val value: UpdateNotice) : UpdateCheckState()
}
