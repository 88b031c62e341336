package task;

import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.restore.ContactCounter;

/**
 * Tells whether restoring the backed-up contacts is worth offering: true when this device holds
 * fewer contacts than the given number. Reading the contacts needs the contacts permission.
 */
public class RestoreCheckTask extends UseCase<Integer, Boolean> {

    private final ContactCounter contactCounter;

    public RestoreCheckTask(UseCaseRunner useCaseRunner, ContactCounter contactCounter) {
        super(useCaseRunner);
        this.contactCounter = contactCounter;
    }

    @Override
    protected void compute(Callback<Boolean> callback, Integer maxContacts) {
        callback.onResult(contactCounter.getContactCount() < maxContacts);
    }
}
