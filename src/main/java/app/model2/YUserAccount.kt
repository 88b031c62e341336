package app.model2

// ユーザアカウント

/**
 * ID とニックネームを持つアカウント
 */
data class YUserAccount(
    val yid: String,
    val nickname: String
)
