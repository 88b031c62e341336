/*
 * Declares the view callbacks for deleting a backup item and undoing it: progress dialog, success
 * notices, and errors that carry the item for retrying.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import deletion.DeletedItem;
import app.core.PresenterView;

interface BackupDetailPresenter extends PresenterView<BackupItemDetailSource> {

    void onUndoDeleteSuccess(DeletedItem deletedItem);

    void showProgressDialog();

    void dismissProgressDialog();

    void onDeleted(DeletedItem undoCallback);

    void showDeleteError(String message);

    void showUndoError(String message, DeletedItem undoRetryCallback);
}
