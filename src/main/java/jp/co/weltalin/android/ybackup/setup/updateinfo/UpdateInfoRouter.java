/*
 * Navigation side of the update information screen, bound to its presenter type.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import app.core.PresenterView;

interface UpdateInfoRouter extends PresenterView<UpdateInfoPresenter> {

    /**
     * アップデート情報画面からメイン起動する
     */
    void navigateToMain();
}
