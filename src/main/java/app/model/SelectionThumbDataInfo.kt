/*
 * Holds a summary of selected items (their unique IDs, image and video counts, total size) and
 * rejects inconsistent values when constructed, so the all-default constructor throws.
 */
package app.model

/**
 * 選択したアイテムのサマリー情報
 */
data class SelectionThumbDataInfo(
        val selectionUniqIdList: ArrayList<String> = arrayListOf(),
        val imageCount: Int = 0,
        val videoCount: Int = 0,
        val totalFileSize: Long = 0
) {
    init {
        if (selectionUniqIdList.isEmpty())
            throw IllegalArgumentException("'selectionUniqIdList' must be not null and not empty")

        if (imageCount < 0)
            throw IllegalArgumentException("'imageCount' must be greater than or equal to 0")

        if (videoCount < 0)
            throw IllegalArgumentException("'videoCount' must be greater than or equal to 0")

        // Both counts are already known to be non-negative here, so this requires at least one
        // item: (0, 0) is rejected while (0, 2) or (3, 0) pass.
        if (imageCount == 0 && videoCount <= 0)
            throw IllegalArgumentException("'imageCount' is 0 when 'videoCount' must be greater than 0")

        if (totalFileSize <= 0)
            throw IllegalArgumentException("'totalFileSize' must be greater than 0")
    }
}
