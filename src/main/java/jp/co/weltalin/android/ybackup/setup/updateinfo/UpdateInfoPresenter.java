/*
 * Presenter for the update information screen: it is started once and then told of the next tap.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import app.core.BasePresenter;

interface UpdateInfoPresenter extends BasePresenter {

    /**
     * アップデート情報画面を終わりにしてメイン起動したいとき
     */
    void onNextClicked();

    void start();

}
