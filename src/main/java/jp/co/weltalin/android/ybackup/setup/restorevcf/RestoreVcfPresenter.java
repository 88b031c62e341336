/*
 * Actions the restore screen asks of its presenter: start, permission-gated check, download and
 * cancel.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

import app.core.BasePresenter;

interface RestoreVcfPresenter extends BasePresenter {

    void prepareRestore(boolean hasPermission);
    void cancelRestore();
    void downloadVcf(String filePath);
    void start();
}
