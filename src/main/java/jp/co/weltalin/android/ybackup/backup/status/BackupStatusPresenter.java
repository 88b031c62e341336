/*
 * Calls the status screen makes to load data and run checks. BackupStatusPresenterImpl answers
 * each one by updating BackupStatusView.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import app.core.BasePresenter;

public interface BackupStatusPresenter extends BasePresenter {

    void loadLastBackupDate();

    void checkRestartRequired();

    void updateRestartStatus();

    boolean isFileAvailable(String type);

    void loadBackupStatusList();

    void start();

    void checkRestartLimit(long lastRestartDate);

}
