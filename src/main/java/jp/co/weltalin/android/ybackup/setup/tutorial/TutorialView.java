/*
 * Lists the operations the tutorial presenter asks its screen to perform: page moves, permission
 * prompts, system screens, and finishing by starting the backup.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import app.core.PresenterView;

interface TutorialView extends PresenterView<TutorialPresenter> {
    void requestMediaPermissions();

    void openMediaPermissionScreen();

    void requestNotificationPermission();

    void showPage(int page);

    void openBatteryOptimizationScreen();

    void startBackup();

    void openWifiSettings();
}
