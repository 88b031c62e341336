/*
 * Adds no members to BaseListener; the settings presenter holds one.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.core.BaseListener;

interface MobileLimitDialogView extends BaseListener {
}
