/*
 * Presenter contract for the permission screen: start and agree-click events.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import app.core.BasePresenter;

interface RequestPermissionPresenter extends BasePresenter {
    public void begin(boolean requestScreen);

    public void onAgreeClick();
}
