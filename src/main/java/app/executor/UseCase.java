/*
 * Base for a unit of work that computes a result for an input value through a UseCaseRunner.
 * Subclasses implement compute and report through its callback. execute submits tasks and keeps
 * the unfinished ones in a list guarded by this object's lock. cancelAll takes queued tasks off
 * the scheduler and silences the rest.
 */
package app.executor;

import java.util.ArrayList;
import java.util.List;

public abstract class UseCase<VAL, RES> {

    interface Cancelable {
        void cancel();
    }

    public interface Task<VAL> extends Runnable, UseCase.Cancelable {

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

    private final List<UseCase.Task> tasks = new ArrayList<>();

    public UseCase(UseCaseRunner runner) {
        this.runner = runner;
    }

    /**
     * Removing a task from the scheduler stops a queued task from starting, while cancel drops the
     * callbacks of one that is already running.
     */
    public final synchronized void cancelAll() {
        for (UseCase.Task t : tasks) {
            runner.removeTask(t);
            t.cancel();
        }
        tasks.clear();
    }

    /**
     * Each call submits a new task and records it so cancelAll can reach it until it finishes.
     */
    public final synchronized void execute(Callback<RES> callback, VAL value) {
        // The task reference and the finished flag live in arrays so the callback can reach them.
        // If the task ends before submit returns, as with a synchronous scheduler or a rejected
        // task, forget runs first with no reference, and the flag keeps the finished task out of
        // the list.
        final UseCase.Task[] ref = new UseCase.Task[1];
        final boolean[] finished = new boolean[1];
        Task<VAL> t = (Task<VAL>)runner.submit(this, new Callback<RES>() {
            @Override
            public void onError(Throwable throwable) {
                forget(ref, finished);
                callback.onError(throwable);
            }

            @Override
            public void onComplete() {
                forget(ref, finished);
                callback.onComplete();
            }

            // A result does not end the task, so it stays listed until completion or error.
            @Override
            public void onResult(RES result) {
                callback.onResult(result);
            }
        }, value);
        ref[0] = t;
        if (!finished[0]) {
            tasks.add(t);
        }
    }

    private synchronized void forget(UseCase.Task[] ref, boolean[] finished) {
        finished[0] = true;
        if (ref[0] != null) {
            // by identity: tasks with equal values are equal
            tasks.removeIf(task -> task == ref[0]);
        }
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Called on the thread running the task, with the exception compute threw, just before the
     * error callback.
     */
    protected void onError(Exception e) {
        // no-op
    }
    
    protected abstract void compute(Callback<RES> callback, VAL value);

}
