/*
 * Thread pool that accepts work only through executeKeyed and remembers the last accepted
 * UseCase.Task for each non-null key. A submission is rejected with
 * DuplicateRejectedExecutionException while the task recorded under its key reports isRunning;
 * otherwise it replaces the record and is queued. Records are dropped when their task finishes
 * (afterExecute) or is evicted from the full queue (onEvicted); the constructor registers this
 * executor as the queue's eviction listener for that purpose. Because the queue hands out its
 * newest entry first, waiting tasks start in last-in, first-out order.
 */
package jp.co.weltalin.android.ybackup.utils.concurrent;

import app.executor.UseCase;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FIFOQueueThreadPoolExecutor extends ThreadPoolExecutor implements EvictingBlockingQueue.Listener<Runnable> {

    /**
     * Tasks with a null key are never stored, so they are never rejected as duplicates.
     */
    private final ConcurrentHashMap<String, UseCase.Task> tasksByKey = new ConcurrentHashMap<>();
    private final EvictingBlockingQueue<Runnable> queue;

    public FIFOQueueThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, EvictingBlockingQueue<Runnable> queue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue);
        this.queue = queue;
        queue.setEvictionListener(this);
    }

    private boolean isRunningTask(Runnable task) {
        boolean ret = false;
        if (task == null) {
            return ret;
        }

        if ( (task instanceof UseCase.Task) && ((UseCase.Task) task).isRunning() ) {
            ret = true;
        }
        return ret;
    }

    private UseCase.Task findTask(String key) {
        if (key == null) {
            return null;
        }

        UseCase.Task task = tasksByKey.get(key);
        return task;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {

        if (!(r instanceof UseCase.Task)) {
            return;
        }

        final UseCase.Task task = (UseCase.Task) r;
        if (task.getKey() != null) {
            // by identity: tasks with equal values are equal
            tasksByKey.computeIfPresent(task.getKey(), (key, value) -> value == task ? null : value);
        }

    }

    public void executeKeyed(UseCase.Task command) {

        String key = command.getKey();
        UseCase.Task runningTask = findTask(key);
        // Only a running task blocks resubmission. A recorded task that is still waiting in the
        // queue is not running, so the new one proceeds and replaces it.
        if (isRunningTask(runningTask)) {
            throw new DuplicateRejectedExecutionException(key + " is duplicated.");
        } else {
            // Serializes concurrent executeKeyed calls. remove matches by equals, so a waiting
            // task equal to the new one is dropped before the new one is queued, leaving only one
            // copy.
            synchronized (queue) {
                queue.remove(command);
                if (key != null) {
                    tasksByKey.put(key, command);
                }

                super.execute(command);
            }
        }
    }

    @Override
    public void onEvicted(Runnable task) {

        if (!(task instanceof UseCase.Task)) {
            return;
        }

        final UseCase.Task nextTask = (UseCase.Task) task;
        if (nextTask.getKey() != null) {
            tasksByKey.computeIfPresent(nextTask.getKey(), (key, value) -> value == nextTask ? null : value);
        }

    }

    @Override
    public void execute(Runnable command) {
        // Disabled so that every submission goes through the key bookkeeping in executeKeyed.
        throw new UnsupportedOperationException();
    }

    public static class DuplicateRejectedExecutionException extends RejectedExecutionException {
        public DuplicateRejectedExecutionException(String message) {
            super(message);
        }
    }
}
