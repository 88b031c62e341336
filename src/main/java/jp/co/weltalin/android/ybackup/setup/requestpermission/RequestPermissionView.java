package jp.co.weltalin.android.ybackup.setup.requestpermission;

import app.core.PresenterView;

/**
 * View contract: show the agreement layout or request permissions.
 */
interface RequestPermissionView extends PresenterView<RequestPermissionPresenter> {
    void showContent();

    void requestPermissions();
}
