package app.area

import androidx.fragment.app.FragmentActivity

/**
 * GDPRエリア変化時のアクションを処理するインターフェース
 */
interface AreaChangeHandler {
    /**
     * エリア変化時に呼び出される
     *
     * @param activity アクティビティ
     * @param newAreaType 新しいエリアタイプ
     */
    fun onAreaChanged(activity: FragmentActivity, newAreaType: AreaType)
}
