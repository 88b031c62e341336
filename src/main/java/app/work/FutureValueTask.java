/*
 * Wraps a computation in a Runnable whose outcome is delivered through a ListenableFuture. Callers
 * get the future from getFuture and run the task on any executor. forTag builds one that reads
 * work status rows for a tag from the work database and converts them into WorkInfo objects.
 */
package app.work;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;

/**
 * Runs {@link #compute()} and completes the future with its result or failure.
 *
 */
public abstract class FutureValueTask<T> implements Runnable {

    private final SettableFuture<T> future;

    public static FutureValueTask<List<WorkInfo>> forTag(
            final WorkManagerImpl workManager, final String name) {
        return new FutureValueTask<List<WorkInfo>>() {
            @Override
            List<WorkInfo> compute() {
                List<WorkSpec.WorkInfoPojo> workSpecIdAndStates = workManager.getWorkDatabase().workSpecDao().getWorkStatusPojoForTag(name);
                return WorkSpec.WORK_INFO_MAPPER.apply(workSpecIdAndStates);
            }
        };
    }

    public FutureValueTask() {
        future = SettableFuture.create();
    }

    public ListenableFuture<T> getFuture() {
        return future;
    }

    /**
     * Any Throwable from compute, errors included, completes the future exceptionally instead of
     * escaping the executor thread.
     */
    @Override
    public void run() {
        try {
            T result = compute();
            future.set(result);
        } catch (Throwable t) {
            future.setException(t);
        }
    }

    abstract T compute();
}
