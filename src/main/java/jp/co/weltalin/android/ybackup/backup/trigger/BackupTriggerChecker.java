/*
 * Decides from the stored backup start time whether a backup is due. When startBackupIfDue finds
 * that it is, it asks BackupTaskWorker to start the power-connected backup.
 */
package jp.co.weltalin.android.ybackup.backup.trigger;

import android.content.Context;

import app.backup.BackupStatusPreferences;

import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker;

public class BackupTriggerChecker {

    /**
     * 充電開始したときにバックアップ実施タイミングか判定し、必要であれば実施する
     */
    public static void startBackupIfDue(Context context) {
        if (isBackupDue(context)) {
            BackupTaskWorker.startBackupByPowerConnected(context);
        }
    }

    /**
     * バックアップ実施タイミングかを判定する
     */
    public static boolean isBackupDue(Context context) {
        BackupStatusPreferences backupStatusPreferences = new BackupStatusPreferences(context);
        long startTime = backupStatusPreferences.getStartTime();
        // A start time of zero or less counts as never started, so the check returns true.
        // Otherwise, with a start at T ms, the backup is due from T + 72000000 onward.
        if (startTime <= 0) {
            return true;
        }
        // 前回開始から20時間経過していれば実施する
        return System.currentTimeMillis() >= startTime + 72000000L;
    }

}
