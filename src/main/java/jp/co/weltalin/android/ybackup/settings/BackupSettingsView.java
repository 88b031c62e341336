/*
 * Screen operations the backup settings presenter drives: account title, storage figures, loading
 * and progress indicators, backup options, auto-backup state, and reset and delete results. Every
 * method returns nothing.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.core.PresenterView;

interface BackupSettingsView extends PresenterView<BackupSettingsPresenter> {
    void showDeleteError();

    void showResetComplete();

    void showAutoBackupOn();

    void showBackupSuccess();

    void showUsedSize(long used);

    void showBackupPath(String pathText);

    void showBackupOptions(boolean photo, boolean video, boolean live);

    void hideProgress();

    void hideOptions();

    void showTitle(String title);

    void showSubtitle(String subtitle);

    void showDeleteDone();

    void showStorageInfo(long current, long backupItemSize, long limit, boolean isDeluxe, boolean blackout);

    void showLoadError();

    void hideLoading();

    void showLoading();

    void showLimitWarning();

    void showReloginPrompt();

    void showBackupOff();

    void showLimitOk();

    void showAutoBackupOff();

    void showBackupOn();

    void showSettingsOff();
}
