package app.task;

import app.executor.UseCaseRunner;
import app.restore.ContactCounter;
import task.RestoreCheckTask;

/**
 * The RestoreCheckTask of the vCard restore offer (RestoreVcfPresenterImpl) under the name that ComponentFactory.createThumbnailFetchTask
 * builds it by.
 */
public class ThumbnailFetchTask extends RestoreCheckTask {

    public ThumbnailFetchTask(UseCaseRunner useCaseRunner, ContactCounter contactCounter) {
        super(useCaseRunner, contactCounter);
    }
}
