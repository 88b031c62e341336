package app.task;

import app.executor.UseCaseRunner;
import app.restore.ContactCounter;

/**
 * Built by ComponentFactory with a runner and a contact counter; nothing in the app runs it, so
 * it holds them only.
 */
public class ThumbnailFetchTask {

    private final UseCaseRunner useCaseRunner;
    private final ContactCounter contactCounter;

    public ThumbnailFetchTask(UseCaseRunner useCaseRunner, ContactCounter contactCounter) {
        this.useCaseRunner = useCaseRunner;
        this.contactCounter = contactCounter;
    }
}
