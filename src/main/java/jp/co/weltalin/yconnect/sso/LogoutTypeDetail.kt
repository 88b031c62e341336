/*
 * Logout kinds with their string values; fromValue maps a string back to its kind.
 */
package jp.co.weltalin.yconnect.sso

/**
 * ログアウトタイプを表す。
 */
enum class LogoutTypeDetail(val value: String) {
    /**
     * ログアウトを表す。
     */
    NORMAL("normal"),

    /**
     * ID削除を表す。
     */
    DELETE_ID("delete_id");

    companion object {
        @JvmStatic
        fun fromValue(value: String): LogoutTypeDetail? {
            // Exact, case-sensitive match: "delete_id" gives DELETE_ID, while "Delete_ID" or an
            // unknown string gives null.
            return values().find { it.value == value }
        }
    }
}
