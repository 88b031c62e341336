package app.work;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import app.workdb.WorkInfoMapper;

/**
 * Runs {@link #compute()} and completes the future with its result or failure.
 *
 */
public abstract class FutureValueTask<T> implements Runnable {

    private final androidx.work.impl.utils.futures.d_2<T> future;

    /**
     * The query runs only when run() is called, not when the task is created.
     */
    public static FutureValueTask<List<androidx.work.x_2>> forTag(
            final androidx.work.impl.e0_2 workManager, final String name) {
        return new FutureValueTask<List<androidx.work.x_2>>() {
            @Override
            List<androidx.work.x_2> compute() {
                List<WorkInfoMapper.WorkInfoPojo> workSpecIdAndStates = workManager.x().M().t(name);
                return WorkInfoMapper.WORK_INFO_MAPPER.apply(workSpecIdAndStates);
            }
        };
    }

    public FutureValueTask() {
        future = androidx.work.impl.utils.futures.d_2.s();
    }

    public ListenableFuture<T> getFuture() {
        return future;
    }

    @Override
    public void run() {
        // Throwable, not just Exception, is caught, so errors also fail the future instead of
        // leaving it without a result.
        try {
            T result = compute();
            future.o(result);
        } catch (Throwable t) {
            future.p(t);
        }
    }

    abstract T compute();
}
