/*
 * Builds a summary list of the contact backups found in the backup folder and returns it through
 * the observer callback. It takes the folder from the global config, falling back to a session
 * lookup, then lists that folder's backups and fetches each one's contacts backup. Only backups
 * that return a contacts backup are wrapped as BackupSummary. Analytics events mark the start,
 * each per-backup search, completion and any error.
 */
package app.usecase4

import app.backup.BackupManager
import app.backup.space.FileItem
import app.backup.space.StorageItem
import app.backup2.GlobalConfig
import app.backup6.BackupSummary
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner

class GetBackupSummaryUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val backupSpaceHelperFactory: BackupManager.ManagerFactory,
    private val globalConfig: GlobalConfig
) : UseCase<Void, List<BackupSummary>>(useCaseHandler) {
    /**
     * Null or empty error fields are left out of the event instead of being sent blank.
     */
    private fun logEvent(action: String, errTag: String? = null, errMsg: String? = null) {
        val args = Analytics.EventBuilder()
        args.putString("act", action)
        if (!errTag.isNullOrEmpty()) {
            args.putString("errtag", errTag)
        }
        if (!errMsg.isNullOrEmpty()) {
            args.putString("errmsg", errMsg)
        }
        useCaseLogger.track(this, args)
    }

    private fun logCount(action: String, count: Int) {
        val args = Analytics.EventBuilder()
        args.putString("act", action)
        args.putInt("cnt", count)
        useCaseLogger.track(this, args)
    }


    private fun logUniqueId(action: String, uniqueId: String) {
        val args = Analytics.EventBuilder()
        args.putString("act", action)
        args.putString("uniq_id", uniqueId)
        useCaseLogger.track(this, args)
    }

    private fun logUniqueIdWithStatus(action: String, uniqueId: String, status: FileItem?) {
        val args = Analytics.EventBuilder()
        args.putString("act", action)
        args.putString("uniq_id", uniqueId)
        // Records whether a contacts backup was found, not its content.
        args.putString("stat", if (status != null) "true" else "false")
        useCaseLogger.track(this, args)
    }


    protected override fun compute(observer: UseCase.Callback<List<BackupSummary>>, v: Void?) {
        logEvent("start")
        try {
            val backupSummaries = mutableListOf<BackupSummary>()
            var svFolder = globalConfig.rootFolderUniqId
            // A null config id falls back to the session lookup; if both are null, no folder is
            // used.
            if (svFolder == null) {
                svFolder = backupSpaceHelperFactory.findBackupFolderFromSession()
            }
            if (svFolder == null) {
                // A missing folder gives an empty list as a normal result, not an error.
                observer.onResult(backupSummaries)
                logEvent("no_svfolder")
                return
            }
            logEvent("svfolder")
            val manager = backupSpaceHelperFactory.createManager(svFolder)
            val prevBackups: List<StorageItem> = manager.listBackups()
            logCount("filelist", prevBackups.size)
            val iterator = prevBackups.iterator()

            while (iterator.hasNext()) {
                val backup = iterator.next()
                logUniqueId("search_st", backup.objectId())
                val contacts = manager.getContactsBackup(backup.objectId())
                // Backups without a contacts backup are skipped, so the result can be shorter than
                // the "filelist" count.
                if (contacts != null) {
                    backupSummaries.add(BackupSummary(backup.objectId(), backup.title(), contacts))
                }

                logUniqueIdWithStatus("search_end", backup.objectId(), contacts)
            }

            observer.onResult(backupSummaries)
            logCount("complete", backupSummaries.size)
        } catch (exception: Exception) {
            // Any exception from the lookup, listing or fetching goes to onError, and summaries
            // gathered so far are dropped.
            observer.onError(exception)
            logEvent("error", exception.javaClass.name, exception.message)
        }
    }


    override fun getName(): String {
        // Fixed identifier for this use case, used by the runner and in analytics.
        return "use_get_backup_summary"
    }

    companion object {
    }
}
