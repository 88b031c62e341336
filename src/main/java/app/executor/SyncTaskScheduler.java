package app.executor;

/**
 * Runs each task inline on the calling thread. Nothing is ever queued, so remove has nothing to
 * do.
 */
public class SyncTaskScheduler implements TaskScheduler {

    @Override
    public void remove(UseCase.Task task) {
        // no-op
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void execute(UseCase.Task task) {
        task.run();
    }
}
