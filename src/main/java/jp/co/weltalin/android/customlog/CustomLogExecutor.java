/*
 * Runs tasks one at a time in submission order on a single pool thread, through one shared
 * instance reached by runSerially. execute queues a wrapper and starts scheduling only when no
 * task is active.
 */
package jp.co.weltalin.android.customlog;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CustomLogExecutor implements Executor {

    private static final CustomLogExecutor sharedInstance = new CustomLogExecutor();

    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private Runnable activeTask;

    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

    private synchronized void scheduleNext() {
        if ((this.activeTask = tasks.poll()) != null) {
            executor.execute(this.activeTask);
        }
    }

    public static void runSerially(Runnable r) {
        sharedInstance.execute(r);
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // Runs in finally so a task that throws still hands over to the next queued
                    // one.
                    scheduleNext();
                }
            }
        });

        if (this.activeTask == null) {
            scheduleNext();
        }
    }
}
