/*
 * Presenter contract for restore status: start, stop and completion callbacks.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import app.core.BasePresenter;

interface RestoreStatusPresenter extends BasePresenter {

    void start();

    void stop();

    void onComplete();
}
