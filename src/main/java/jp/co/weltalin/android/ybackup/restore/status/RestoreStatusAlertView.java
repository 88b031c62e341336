/*
 * Listener contract for restore status that adds one call to show an alert.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import app.core.BaseListener;

interface RestoreStatusAlertView extends BaseListener {

    void showAlert();
}
