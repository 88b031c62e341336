/*
 * Drives an item list screen that supports deletion. deleteItems shows a progress dialog, runs
 * DeleteFilesUseCase and maps full success, partial failure or error to view calls with an error
 * tag. reloadList resets the optional tracker and reruns the list task, whose callback shows
 * either the items or the empty state. The finished flag is shared across every reload and
 * controls whether load errors are still shown.
 */
package app.presenter;

import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

import app.backup.impossible2.ItemListFragmentView;
import app.backup.impossible2.ItemListPresenter;
import app.backup.task2.BackupItemListTask;
import error.ErrorTagProvider;
import app.executor.UseCase;
import app.grouping.GroupedDataList;
import app.media.prompt.MediaPromptTracker;
import app.usecase2.DeleteFilesUseCase;
import app.util.Preconditions;

public class DeleteItemsPresenter implements ItemListPresenter {

    private final BackupItemListTask useCase;

    private final DeleteFilesUseCase deleteUseCase;

    private final ItemListFragmentView view;

    private final MediaPromptTracker listener;

    /**
     * Becomes true after the first reload that returns items and is never reset, so later load
     * errors are hidden from then on.
     */
    private boolean finished = false;

    public DeleteItemsPresenter(ItemListFragmentView view, BackupItemListTask useCase, MediaPromptTracker listener,
            DeleteFilesUseCase deleteUseCase) {
        this.view = Preconditions.checkNotNull(view);
        this.useCase = Preconditions.checkNotNull(useCase);
        this.listener = listener;
        this.deleteUseCase = Preconditions.checkNotNull(deleteUseCase);
    }

    /**
     * A new callback is made per reload, but each one reads and writes the presenter's single
     * finished field.
     */
    private UseCase.Callback<GroupedDataList> createDeleteCallback(){
        return new UseCase.Callback<GroupedDataList>() {
            @Override
            public void onResult(GroupedDataList result) {
                if (result.hasItems()) {

                    view.showItems(result);
                    view.showItemStatus(result);
                    finished = true;
                } else {

                    // An empty result does not set finished, so a later error still shows the load
                    // error.
                    view.showEmptyList();
                    view.showEmptyNotice();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are shown only if no earlier reload produced items.
                if(!finished) {
                    view.showLoadError();
                    view.showSyncComplete();
                }
            }

            @Override
            public void onComplete() {
            }
        };

    }

    @Override
    public void deleteItems(List<String> uniqueIds) {

        view.showDeletingDialog();

        DeleteFilesUseCase.DeleteRequest request = new DeleteFilesUseCase.DeleteRequest(uniqueIds);

        UseCase.Callback<DeleteFilesUseCase.DeleteResult> callback = new UseCase.Callback<DeleteFilesUseCase.DeleteResult>(){

            @Override
            public void onError(Throwable e) {

                // The dialog is dismissed in both onError and onResult, so it closes whichever way
                // the use case ends.
                view.dismissDeletingDialog();

                // Used when the exception carries no tag of its own.
                String errorCode = "EX-UNEXPECTED";
                if(e instanceof ErrorTagProvider){
                    errorCode = ((ErrorTagProvider) e).getErrorTag();
                }

                // A BoxObjectException whose code is 9 goes to onDeleteFailed; every other error
                // goes to showDeleteFailure, each with the same tag.
                if(e instanceof BoxObjectException && ((BoxObjectException) e).getErrorCode() == 9) {
                    view.onDeleteFailed(errorCode);
                }else {
                    view.showDeleteFailure(errorCode);
                }

            }

            @Override
            public void onResult(DeleteFilesUseCase.DeleteResult result) {

                view.dismissDeletingDialog();

                // Success needs every requested item deleted. For example, totalCount 3 with
                // deletedCount 2 takes the partial-failure branch.
                if(result.totalCount == result.deletedCount) {
                    view.onDeleteSucceeded();
                }else{
                    String errorCode = "EX-UNEXPECTED";
                    // Only the first recorded error supplies the tag; with no errors, or an
                    // untagged first error, the tag stays "EX-UNEXPECTED".
                    if(!result.errors.isEmpty()){

                        Exception e = result.errors.get(0);
                        if(e instanceof ErrorTagProvider){
                            errorCode = ((ErrorTagProvider) e).getErrorTag();
                        }
                    }

                    view.showPartialDeleteFailure(errorCode);
                }

            }

            @Override
            public void onComplete() {

            }
        };

        deleteUseCase.execute(callback, request);

    }

    @Override
    public void reloadList() {

        // The tracker may be null, because the constructor does not check it.
        if (listener != null) {
            listener.reset();
        }
        // The list task is run with a null request.
        useCase.execute(createDeleteCallback(), null);
    }

    @Override
    public void start() {

        // Starting sends only the page log; the list appears only once reloadList is called.
        view.sendPageLog();
    }

}
