package app.media.index

import v4.UploadSummary
import app.model2.UnixtimePeriod
import app.repository.BackupItemRepository

/**
 * Serves upload summaries from the local media index, where the backup records each upload.
 */
class CachedMediaRepository(private val mediaRepository: MediaRepository) : BackupItemRepository {
    override fun getUploadSummary(period: UnixtimePeriod): UploadSummary? =
        mediaRepository.summarizeRange(period)
}
