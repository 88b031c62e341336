/*
 * Runs use-case tasks on a fixed-size thread pool and lets a task still waiting in the queue be
 * withdrawn before it starts; isAsync returns true because execute only hands the task to the
 * pool.
 */
package app.executor2;

import app.executor.TaskScheduler;
import app.executor.UseCase;

import java.util.concurrent.TimeUnit;

import jp.co.weltalin.android.ybackup.utils.concurrent.EvictingBlockingQueue;
import jp.co.weltalin.android.ybackup.utils.concurrent.FIFOQueueThreadPoolExecutor;

public class ThreadPoolScheduler implements TaskScheduler {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes are both this value, so the pool stays fixed; with 4 processors it is
     * 9 threads.
     */
    private static final int MAX_THREADS = CPU_COUNT * 2 + 1;
    private final FIFOQueueThreadPoolExecutor executor;

    public ThreadPoolScheduler() {
        executor = new FIFOQueueThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 30, TimeUnit.SECONDS, new EvictingBlockingQueue<Runnable>(40));
    }

    @Override
    public void remove(UseCase.Task task) {
        // by identity: tasks of other use cases with equal values are equal
        executor.getQueue().removeIf(queued -> queued == task);
    }

    @Override
    public void execute(UseCase.Task task) {
        executor.executeKeyed(task);
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
