/*
 * Runs use case tasks on a bounded thread pool whose sizes are derived from the processor count.
 */
package app.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolScheduler implements TaskScheduler {

    private final ThreadPoolExecutor executor;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Keeps between 2 and 4 core threads. With 8 processors, min(7, 4) gives 4; with 2 processors,
     * min(1, 4) gives 1, which is raised to 2. The maximum is twice the processors plus one, so 17
     * for 8 processors.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    ThreadPoolScheduler() {
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(128);
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "UseCasePool #" + threadCounter.getAndIncrement());
            }
        };
        // Threads beyond the core count start only once the 128-slot queue is full, and idle extra
        // threads end after 30 seconds. When both queue and threads are exhausted, execute throws
        // RejectedExecutionException, and the runner reports that as an error.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                30, TimeUnit.SECONDS, queue, threadFactory);
    }

    @Override
    public void remove(UseCase.Task task) {
        // Only removes tasks still waiting in the queue; a running task is unaffected. By
        // identity: tasks of other use cases with equal values are equal.
        executor.getQueue().removeIf(queued -> queued == task);
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void execute(UseCase.Task task) {
        executor.execute((Runnable)task);
    }
}
