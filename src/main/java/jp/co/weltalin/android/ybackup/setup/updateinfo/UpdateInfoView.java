/*
 * View side of the update information screen; it logs the next tap.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import app.core.BaseListener;

interface UpdateInfoView extends BaseListener {

    /**
     * 「はじめる」ボタンのタップログ
     */
    void logNextTap();
}
