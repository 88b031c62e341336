/*
 * Calls the limit dialog makes: load the current choice and labels, record a selection, compare,
 * and save.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.core.BasePresenter;

interface MobileLimitPresenter extends BasePresenter {
    int setLimit(int settingMode);

    void saveSettings();

    boolean hasLimitChanged();

    void loadCurrentLimit();

    void showLimitLabels();

}
