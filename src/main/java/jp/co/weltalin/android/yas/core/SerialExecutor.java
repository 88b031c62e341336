/*
 * Runs tasks on one scheduler thread. execute queues each task and starts the next only when the
 * previous wrapped task finishes, so queued tasks run one at a time in order. schedule bypasses
 * that queue and hands the task straight to the scheduler, with a delay in milliseconds.
 */
package jp.co.weltalin.android.yas.core;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class SerialExecutor implements Executor {

    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final Queue<Runnable> taskQueue = new ArrayDeque<Runnable>();
    /**
     * Non-null while a queued task is running or handed off. A poll that returns null resets it,
     * so the next execute starts the chain again.
     */
    private Runnable activeTask;

    static void onTaskFinished(SerialExecutor dispatcher) {
        dispatcher.scheduleNext();
    }

    @Override
    public synchronized void execute(final Runnable r) {
        taskQueue.add(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    // Placed in finally, so a task that throws still advances the queue.
                    onTaskFinished(SerialExecutor.this);
                }
            }
        });
        if (activeTask == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((activeTask = taskQueue.poll()) != null) {
            scheduler.execute(activeTask);
        }
    }

    synchronized void schedule(Runnable r, long delay) {
        scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
    }
}
