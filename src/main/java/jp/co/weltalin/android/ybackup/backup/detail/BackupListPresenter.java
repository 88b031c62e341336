/*
 * Connects the list screen's delete, restore and item-list requests to their use cases, reporting
 * through the detail presenter and the list view. Delete and restore share one pattern: show
 * progress, run the use case keyed by the file's unique id, then report success on completion or
 * an error tag on failure, dismissing progress either way.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import deletion.DeletedItem;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import app.executor.UseCase;
import app.usecase2.DeleteFilesUseCase;
import app.usecase2.FindFilePositionUseCase;
import app.usecase2.RestoreFromTrashUseCase;

public class BackupListPresenter implements BackupItemDetailSource {

    private BackupItemListView view;
    private BackupDetailPresenter presenter;
    private FindFilePositionUseCase findPositionUseCase;
    private final DeleteFilesUseCase deleteUseCase;
    private final RestoreFromTrashUseCase restoreUseCase;

    BackupListPresenter(BackupItemListView view, BackupDetailPresenter presenter,
                        FindFilePositionUseCase findPositionUseCase,
                        DeleteFilesUseCase mDeleteUseCase,
                        RestoreFromTrashUseCase restoreUseCase) {
        this.view = view;
        this.presenter = presenter;
        // Registers this object with the detail presenter during construction, before the
        // remaining fields are assigned.
        presenter.setPresenter(this);
        this.findPositionUseCase = findPositionUseCase;
        this.deleteUseCase = mDeleteUseCase;
        this.restoreUseCase = restoreUseCase;
    }

    @Override
    public void deleteItem(final DeletedItem item) {
        String uniqId = item.file.getUniqId();
        presenter.showProgressDialog();
        deleteUseCase.execute(new UseCase.Callback<DeleteFilesUseCase.DeleteResult>() {

            @Override
            public void onResult(DeleteFilesUseCase.DeleteResult result) {

            }

            @Override
            public void onError(Throwable error) {
                // A BoxException supplies its own tag; every other error maps to "EX-UNEXPECTED".
                String errorCode;
                if (error instanceof BoxException) {
                    errorCode = ((BoxException) error).getErrorTag();
                } else {
                    errorCode = "EX-UNEXPECTED";
                }
                presenter.showDeleteError(errorCode);
                presenter.dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                // Success is reported in onComplete, and the DeleteResult value is ignored. The
                // error is reported before the dialog is dismissed, in both paths.
                presenter.onDeleted(item);
                presenter.dismissProgressDialog();
            }
        }, new DeleteFilesUseCase.DeleteRequest(uniqId));
    }

    /**
     * Looks up the file list and the index of currentPosition. An empty list and a use case error
     * both end in showNoContent.
     */
    @Override
    public void loadThumbnails(String currentPosition) {
        findPositionUseCase.execute(new UseCase.Callback<FindFilePositionUseCase.FilePositionResult>() {
            @Override
            public void onResult(FindFilePositionUseCase.FilePositionResult result) {
                if (result.files.isEmpty()) {
                    view.showNoContent();
                } else {
                    // 負の位置は先頭として扱う
                    int position = result.position;
                    if (position < 0) {
                        position = 0;
                    }
                    view.showItems(result.files, position);
                }

            }

            @Override
            public void onError(Throwable error) {
                view.showNoContent();
            }

            @Override
            public void onComplete() {

            }
        }, currentPosition);
    }

    /**
     * Mirrors deleteItem with the restore use case; an undo error also passes the item to the
     * presenter along with the code.
     */
    @Override
    public void undeleteItem(final DeletedItem item) {
        String uniqId = item.file.getUniqId();
        presenter.showProgressDialog();
        restoreUseCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void result) {

            }

            @Override
            public void onError(Throwable error) {
                String errorCode;
                if (error instanceof BoxException) {
                    errorCode = ((BoxException) error).getErrorTag();
                } else {
                    errorCode = "EX-UNEXPECTED";
                }
                presenter.showUndoError(errorCode, item);
                presenter.dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                presenter.onUndoDeleteSuccess(item);
                presenter.dismissProgressDialog();
            }
        }, new RestoreFromTrashUseCase.RestoreRequest(uniqId));
    }
}
