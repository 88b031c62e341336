/*
 * Package-private page-logger type for the status presenter, adding nothing to BaseListener.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import app.core.BaseListener;

interface BackupStatusBase extends BaseListener {

}
