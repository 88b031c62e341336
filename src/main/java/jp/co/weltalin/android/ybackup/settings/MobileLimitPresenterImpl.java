/*
 * Holds the limit chosen in the dialog as a megabyte value in selectedLimit. loadCurrentLimit
 * seeds it from AutoBackupSettings and setLimit changes it, but it is written back only when
 * saveSettings runs. The constructor registers itself with the view, so the view has a presenter
 * as soon as this object exists.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.backup.settings.AutoBackupSettings;

class MobileLimitPresenterImpl implements MobileLimitPresenter {

    private final MobileLimitView view;
    private final AutoBackupSettings settings;

    /**
     * Pending megabyte limit, which stays 0 until loadCurrentLimit or setLimit runs.
     */
    private int selectedLimit = 0;

    MobileLimitPresenterImpl(MobileLimitView view, AutoBackupSettings settings) {
        this.view = view;
        this.settings = settings;

        view.setPresenter(this);
    }

    /**
     * 選択された上限を設定する
     * @return 新設定値
     */
    @Override
    public int setLimit(int settingMode) {
        // Modes 0 to 3 match the dialog's radio order. Any other mode keeps the previous selection
        // and returns it unchanged.
        switch (settingMode) {
            case 0:
                selectedLimit = AutoBackupSettings.BackupLimit.LIMIT_500MB.limitMb;
                break;
            case 1:
                selectedLimit = AutoBackupSettings.BackupLimit.LIMIT_100MB.limitMb;
                break;
            case 2:
                selectedLimit = AutoBackupSettings.BackupLimit.LIMIT_10MB.limitMb;
                break;
            case 3:
                selectedLimit = AutoBackupSettings.BackupLimit.WIFI_ONLY.limitMb;
                break;
            default:
                break;
        }

        return selectedLimit;
    }

    /**
     * 選択された上限を保存する
     */
    @Override
    public void saveSettings() {
        settings.setLimit(selectedLimit);
        // The Wi-Fi-only flag is derived from the saved value and is set exactly when the selected
        // limit is 0.
        settings.setWifiOnly(selectedLimit == 0);
    }

    /**
     * 現状から制限が変動したか確認する
     */
    @Override
    public boolean hasLimitChanged() {
        return selectedLimit != settings.getLimit().limitMb;
    }

    /**
     * 現状の制限値を読み込む
     */
    @Override
    public void loadCurrentLimit() {
        final AutoBackupSettings.BackupLimit limit = settings.getLimit();
        selectedLimit = limit.limitMb;
        // The position in getAll is what the dialog treats as the radio mode, so the list order
        // must match modes 0 to 3. A limit missing from the list gives -1, and then no button is
        // checked.
        int selected = AutoBackupSettings.BackupLimit.getAll().indexOf(limit);
        view.setCheckedLimit(selected);
    }

    /**
     * 現状の制限ラベルを表示する
     */
    @Override
    public void showLimitLabels() {
        view.setLimitLabels(
                settings.getLimitText(AutoBackupSettings.BackupLimit.LIMIT_500MB),
                settings.getLimitText(AutoBackupSettings.BackupLimit.LIMIT_100MB),
                settings.getLimitText(AutoBackupSettings.BackupLimit.LIMIT_10MB),
                settings.getLimitText(AutoBackupSettings.BackupLimit.WIFI_ONLY)
        );
    }
}
