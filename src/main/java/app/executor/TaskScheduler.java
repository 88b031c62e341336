package app.executor;

/**
 * Decides where use case tasks run, either inline or on worker threads.
 */
public interface TaskScheduler {

    void remove(UseCase.Task task);

    boolean isAsync();

    void execute(UseCase.Task task);
}
