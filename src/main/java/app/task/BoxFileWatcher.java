package app.task;

import app.backup.space.CloudStorageHolder;
import app.executor.UseCaseRunner;
import task.VcfDownloadTask;

/**
 * The VcfDownloadTask of the vCard restore offer (RestoreVcfPresenterImpl) under the name that ComponentFactory.createBoxFileWatcher
 * builds it by.
 */
public class BoxFileWatcher extends VcfDownloadTask {

    public BoxFileWatcher(UseCaseRunner useCaseRunner, CloudStorageHolder storageClient) {
        super(useCaseRunner, storageClient);
    }
}
