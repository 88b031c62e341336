/*
 * Runs submitted Runnables one at a time, in submission order, on an underlying Executor. Each
 * task is wrapped in a SerialTask that, when it finishes, asks for the next queued task.
 * runningTask and the queue are guarded by lock, and a null runningTask means the executor is
 * idle.
 */
package app.work;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements androidx.work.impl.utils.taskexecutor.SerialExecutor {
    private final Executor executor;
    private final ArrayDeque<SerialTask> tasks;
    private Runnable runningTask;
    final Object lock;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        tasks = new ArrayDeque<>();
        lock = new Object();
    }

    /**
     * Counts only queued tasks. The task currently running has already been removed from the
     * queue.
     */
    @Override
    public boolean hasPendingTasks() {
        synchronized (lock) {
            return !tasks.isEmpty();
        }
    }

    static class SerialTask implements Runnable {
        final SerialExecutor serialExecutor;
        final Runnable runnable;

        SerialTask(SerialExecutor serialExecutor, Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                synchronized (serialExecutor.lock) {
                    serialExecutor.scheduleNext();
                }
            }
        }
    }

    /**
     * Both callers hold lock before calling. When the queue is empty, runningTask becomes null and
     * the next execute call starts a task right away.
     */
    void scheduleNext() {
        runningTask = tasks.poll();
        if (runningTask != null) {
            executor.execute(runningTask);
        }
    }

    @Override
    public void execute(final Runnable runnable) {
        synchronized (lock) {
            tasks.add(new SerialTask(this, runnable));
            // If a task is already running, the new task just waits in the queue until the running
            // task's finally block picks it up.
            if (runningTask == null) {
                scheduleNext();
            }
        }
    }
}
