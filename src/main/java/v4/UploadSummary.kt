package v4

import app.model2.UnixtimePeriod

/**
 * Number and total size of the items uploaded within period.
 */
data class UploadSummary(
    val count: Int,
    val size: Long,
    val period: UnixtimePeriod
)
