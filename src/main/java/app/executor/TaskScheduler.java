package app.executor;

/**
 * Decides where and how UseCase tasks run. remove must cope with tasks that have already started.
 */
public interface TaskScheduler {

    void remove(UseCase.Task2 task);

    boolean isAsync();

    void execute(UseCase.Task2 task);
}
