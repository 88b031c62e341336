/*
 * Defines the calls a presenter makes on the item list screen: show items, an empty list or a load
 * error, and report the progress and outcome of a deletion (full failure, partial failure or
 * success).
 */
package app.backup.impossible2;

import app.core.PresenterView;
import app.grouping.GroupedDataList;
import app.media.prompt.MediaPromptTracker;

public interface ItemListFragmentView extends ItemListView, PresenterView<ItemListPresenter>, MediaPromptTracker.PromptListener {

    void showItems(GroupedDataList groupedDataList);

    void showEmptyList();

    void showLoadError();

    void showDeleteFailure(String errorMessage);

    void showPartialDeleteFailure(String errorMessage);

    void onDeleteFailed(String errorMessage);

    void onDeleteSucceeded();

    void showDeletingDialog();

    void dismissDeletingDialog();

}
