/*
 * Tracking callbacks for the agreement screen's view and click.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import app.core.BaseListener;

interface RequestPermissionTrackingView extends BaseListener {
    void logAgreeShown();

    void logAgreeClick();
}
