/*
 * Callbacks the limit presenter uses to fill the dialog's four radio buttons with labels and a
 * selection.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.core.PresenterView;

interface MobileLimitView extends PresenterView<MobileLimitPresenter> {
    void setLimitLabels(String radio500, String radio100, String radio10, String wifiOnly);

    void setCheckedLimit(int mode);
}
