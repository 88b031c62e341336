/*
 * Use case that loads the grouped backup item list from a ModelProvider and hands it to the
 * runner's callback. Any failure reported to onError is sent to Analytics as an error event built
 * from the exception.
 */
package app.backup.task2;

import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.grouping.GroupedDataList;
import app.provider.ModelProvider;
import app.util.Preconditions;

public class BackupItemListTask extends UseCase<Void, GroupedDataList> {
    private final Analytics callback;
    private final ModelProvider source;

    public BackupItemListTask(UseCaseRunner useCaseRunner, Analytics callback, ModelProvider source) {
        super(useCaseRunner);
        this.callback = callback;
        // The provider is checked at construction, so a missing one fails here rather than later
        // in compute.
        this.source = Preconditions.checkNotNull(source);
    }

    @Override
    public String getName() {
        return "get_backup_item_list_data";
    }

    @Override
    protected void onError(Exception ex) {
        this.callback.track(this, Analytics.ErrorEventFactory.create(ex));
    }

    @Override
    protected void compute(Callback<GroupedDataList> callback, Void params) {
        // The provider's list is passed on unchanged; params is not used.
        callback.onResult(this.source.getGroupedDataList());
    }
}
