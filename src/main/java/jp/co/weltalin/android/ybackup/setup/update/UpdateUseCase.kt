/*
 * Runs the upgrade migration by comparing the previous version code stored in GlobalConfig with
 * the fixed current code 253. Each step whose range covers the previous code is applied, and the
 * steps add up, so an older install also runs every later step. Afterwards the previous version is
 * marked as migrated, even if a step threw. Begin, per-step and end events go to the analytics
 * tracker, and the end event carries the exception class and message on failure.
 */
package jp.co.weltalin.android.ybackup.setup.update

import app.backup.BackupStatusPreferences
import app.backup2.GlobalConfig
import app.database.BackupInfoDatabase
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner

class UpdateUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val globalConfig: GlobalConfig,
    private val backupConfig: BackupStatusPreferences,
    private val backupInfoDBHelper: BackupInfoDatabase
) :
    UseCase<Void, Void?>(useCaseHandler) {

    companion object UpdateUseCaseCompanion {
    }

    private fun logBegin(extra: String?) {
        val payload = Analytics.EventBuilder()
            .putString("act", "begin")
        if (extra != null) {
            payload.putString("extra", extra)
        }
        useCaseLogger.track(this, payload)
    }

    /**
     * A null exception means success; otherwise the exception's class name and message are
     * recorded with stat "failure".
     */
    private fun logEnd(e: Exception?) {
        val payload = Analytics.EventBuilder()
            .putString("act", "end")
        if (e == null) {
            payload.putString("stat", "success")
        } else {
            payload.putString("stat", "failure")
            payload.putString("errtag", e.javaClass.name)
            payload.putString("errmsg", e.message)
        }
        useCaseLogger.track(this, payload)
    }

    private fun logAction(action: String) {
        useCaseLogger.track(this, Analytics.EventBuilder().putString("act", action))
    }

    override fun getName(): String {
        return "uc_update_task"
    }

    override fun compute(observer: UseCase.Callback<Void?>, v: Void?) {
        val previousVersion = globalConfig.getPreviousVersionCode()
        val currentVersion = 253
        var error: Exception? = null

        try {
            // The begin event records both codes, for example "previous=12,current=253".
            logBegin("previous=$previousVersion,current=$currentVersion")
            migrateFromVersion(previousVersion, currentVersion)
        } catch (e: Exception) {
            // compute reports only failures to the observer; it calls neither onResult nor
            // onComplete itself.
            observer.onError(e)
            error = e
        }

        // Runs after the try block whether or not migration threw, and before the end event is
        // logged.
        globalConfig.markPreviousVersionMigrated()
        logEnd(error)
    }

    private fun migrateFromVersion(previousVersion: Int, currentVersion: Int) {
        // Worked example: a previous code of 12 skips this step (12 > 10), runs the 1..15, 1..64
        // and 1..89 steps, and clears the new-user flag. A previous code of 100 runs none of the
        // ranged steps.
        if (previousVersion in 1..10) {
            logAction("under_1_0_9")
            backupInfoDBHelper.copyTables()
        }
        if (previousVersion in 1..15) {
            logAction("under_1_0_14")
            // The mobile upload limit is switched off only when regular backup is set and not
            // limited to Wi-Fi.
            if (globalConfig.isRegularBackupSetting() &&
                !globalConfig.isRegularBackupWifiOnly()) {
                globalConfig.setMobileUploadLimitEnabled(false)
            }
        }
        if (previousVersion in 1..64) {
            logAction("under_1_0_63")
            // V1版からの移行ユーザの場合
            globalConfig.setV1ToV2UpdateUser(true)
        }
        if (previousVersion in 1..89) {
            logAction("under_2_0_24")
            backupConfig.setPreviousSidLastModified(0)
        }

        // 旧版から上げた場合はNewUserフラグをオフにする
        if (previousVersion != 0) {
            globalConfig.setNewUser(false)
        }
    }
}
