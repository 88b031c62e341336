/*
 * Screen calls BackupStatusPresenterImpl makes to set one status state, show or hide two messages,
 * and show the restart-limit notice.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import app.core.PresenterView;

public interface BackupStatusView extends PresenterView<BackupStatusPresenter> {

    void showErrorStatus();

    void showMobileLimitStatus();

    void showIdleStatus();

    void showBackupHint(String yid);

    void hideBackupHint();

    void showRestartStatus();

    void showBackupMessage(String nickname);

    void hideBackupMessage();

    void showRestartLimitMessage();
}
