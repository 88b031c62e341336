package app.model2

import java.util.Date

/**
 * ユーザストレージ情報
 */
data class Storage(
    val setupCount: Int,
    val rootUniqid: String,
    val lastModified: Date?,
    val fileCount: Long,
    val dirCount: Long,
    val lastAccessDate: String?
)
