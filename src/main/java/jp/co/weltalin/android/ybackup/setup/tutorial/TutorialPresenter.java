/*
 * Defines the contract between the tutorial pager screen and its presenter: the activity forwards
 * lifecycle, page, permission and result callbacks, and the presenter turns them into tutorial
 * events.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import app.core.BasePresenter;
import tutorialevent.TutorialEvent;

interface TutorialPresenter extends BasePresenter {
    int getCurrentIndex();

    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void dispatchEvent(TutorialEvent event);

    void checkMediaPermissions();

    void setCurrentIndex(int index);

    void onWifiSettingsReturned();

    void onPageSelected(int position);

    void onBatteryOptimizationChosen(int result);

    void goBack();
}
