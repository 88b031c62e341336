package app.task;

import app.backup.space.CloudStorageHolder;
import app.executor.UseCaseRunner;

/**
 * Built by ComponentFactory with a runner and the storage client; nothing in the app runs it, so
 * it holds them only.
 */
public class BoxFileWatcher {

    private final UseCaseRunner useCaseRunner;
    private final CloudStorageHolder storageClient;

    public BoxFileWatcher(UseCaseRunner useCaseRunner, CloudStorageHolder storageClient) {
        this.useCaseRunner = useCaseRunner;
        this.storageClient = storageClient;
    }
}
