/*
 * Calls the presenter makes on the restore screen: loading state, error and confirmation dialogs,
 * permission requests, and the hand-offs after the key fetch and download.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

import androidx.core.util.Pair;

import app.core.PresenterView;

interface RestoreVcfView extends PresenterView<RestoreVcfPresenter> {

    void showNetworkError();
    void showRestoreConfirm();
    void showLoading(Pair<String, String> message);
    void onVcfDownloaded(String filePath);
    void hideLoading();
    void finishRestore();
    void showUnknownError(String errorCode);
    void requestPermission();
    void onTokenReady();
    void showError(String message);
}
