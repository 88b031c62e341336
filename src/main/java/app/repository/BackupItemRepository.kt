package app.repository

import app.model2.UnixtimePeriod
import v4.UploadSummary

/**
 * Uploads recorded by the backup, summed over a period.
 */
interface BackupItemRepository {
    /**
     * Count and total size of the images and videos uploaded within period; null when a table
     * cannot be read.
     */
    fun getUploadSummary(period: UnixtimePeriod): UploadSummary?
}
