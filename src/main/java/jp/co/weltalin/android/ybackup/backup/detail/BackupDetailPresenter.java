package jp.co.weltalin.android.ybackup.backup.detail;

import app.callback.ActionCallback;
import app.core.PresenterView;

/**
 * Share and delete contract; onDeleted and showUndoError receive callbacks that undo or retry.
 */
interface BackupDetailPresenter extends PresenterView<BackupItemDetailSource> {

    /**
     * 共有する
     */
    void share(ActionCallback callback);

    void showProgressDialog();

    void dismissProgressDialog();

    void onDeleted(ActionCallback undoCallback);

    void showDeleteError(String message);

    void showUndoError(String message, ActionCallback undoRetryCallback);
}
