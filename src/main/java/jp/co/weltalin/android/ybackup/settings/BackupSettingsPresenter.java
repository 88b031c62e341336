/*
 * Contract the settings screen calls into: the lifecycle hooks start, pause and requestReload,
 * plus reads and writes for auto-backup, per-type settings, reset and delete.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.core.BasePresenter;

interface BackupSettingsPresenter extends BasePresenter {
    void deleteAllData();

    boolean isTypeEnabled(String type);

    void loadBackupPath();

    boolean isAutoBackupEnabled();

    void resetSettings();

    void setTypeEnabled(String type, boolean value);

    void refreshState();

    void pause();

    void requestReload();

    void start();

    void setAutoBackupEnabled(boolean value);
}
