/*
 * Builds the list of items from each media category that the user settings enable and hands it to
 * the use-case callback. Address-book vCard files come first, then images, then videos, each
 * wrapped as a BackupImpossibleItem. Only images carry EXIF data, opened from the item's content
 * URI; the other two kinds get null. If a settings, repository or EXIF call throws, the exception
 * goes to onError and the partly built list is dropped.
 */
package app.backup.usecase

import app.backup.BackupImpossibleItem
import app.exif.ExifFactory
import app.executor.UseCase
import app.executor.UseCase.Callback
import app.executor.UseCaseRunner
import app.media.MediaCategory
import app.media.index.DelegatingMediaRepository
import app.repository.UserSettingsRepository

class GetBackupImpossibleItemsUseCase(
    useCaseHandler: UseCaseRunner,
    private val backupItemRepository: DelegatingMediaRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val exifInfoProvider: ExifFactory
) : UseCase<Void, List<BackupImpossibleItem>>(useCaseHandler) {

    override fun getName(): String {
        return USE_CASE_NAME
    }

    /**
     * The input is unused, and when no category is enabled the callback receives an empty list.
     */
    override fun compute(observer: Callback<List<BackupImpossibleItem>>, input: Void?) {
        try {
            val result: MutableList<BackupImpossibleItem> = ArrayList()
            // Only categories enabled in the user settings are collected
            if (userSettingsRepository.isEnabledFor(MediaCategory.ADDRESS_BOOK)) {
                result.addAll(backupItemRepository.listVcfFiles().map { BackupImpossibleItem(it, null) })
            }
            if (userSettingsRepository.isEnabledFor(MediaCategory.IMAGE)) {
                result.addAll(backupItemRepository.listImages().map { BackupImpossibleItem(it, exifInfoProvider.openPath(it.contentUri)) })
            }
            if (userSettingsRepository.isEnabledFor(MediaCategory.VIDEO)) {
                result.addAll(backupItemRepository.listVideos().map { BackupImpossibleItem(it, null) })
            }

            observer.onResult(result)
        } catch (e: Exception) {
            observer.onError(e)
        }
    }

    companion object {
        /**
         * Returned by getName as this use case's name.
         */
        const val USE_CASE_NAME = "use_get_backup_impossible_items"
    }
}
