/*
 * Marker interface for the presenter's navigator; it adds nothing to BaseListener.
 */
package jp.co.weltalin.android.ybackup.setup.login;

import app.core.BaseListener;

interface LoginCallback extends BaseListener {
}
