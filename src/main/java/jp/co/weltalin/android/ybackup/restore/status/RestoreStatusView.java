/*
 * View contract for restore status that lets its presenter toggle the progress display.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import app.core.PresenterView;

interface RestoreStatusView extends PresenterView<RestoreStatusPresenter> {

    void setProgressVisible(boolean display);
}
