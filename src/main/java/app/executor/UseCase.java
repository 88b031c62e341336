package app.executor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for background work. Subclasses implement compute and report through the callback; execute
 * queues a run through the runner.
 */
public abstract class UseCase<VAL, RES> {

    interface Cancelable {
        void cancel();
    }

    public interface Task2<VAL> extends Runnable, UseCase.Cancelable {

        String getKey();

        VAL getValue();

        boolean isRunning();
    }

    public interface Callback<T> {

        void onError(Throwable throwable);

        void onComplete();

        void onResult(T result);
    }

    private final UseCaseRunner runner;

    private final List<UseCase.Task2> tasks = new ArrayList<>();

    public UseCase(UseCaseRunner runner) {
        this.runner = runner;
    }

    /**
     * Drops queued tasks and marks every task cancelled. A compute already running still finishes,
     * but its callbacks are then discarded by the wrapper.
     */
    public final synchronized void cancelAll() {
        for (UseCase.Task2 t : tasks) {
            runner.removeTask(t);
            t.cancel();
        }
    }

    /**
     * Each call submits a new task and records it so cancelAll can reach it.
     */
    public final synchronized void execute(Callback<RES> callback, VAL value) {
        Task2<VAL> t = (Task2<VAL>)runner.submit(this, callback, value);
        tasks.add(t);
    }

    public String getName2() {
        return getClass().getSimpleName();
    }

    /**
     * Called with any exception thrown from compute, before the callback's onError.
     */
    protected void onError(Exception e) {
        // no-op
    }
    
    protected abstract void compute(Callback<RES> callback, VAL value);

}
