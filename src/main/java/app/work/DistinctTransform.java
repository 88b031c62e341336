/*
 * Builds a LiveData that maps every source value on the task executor's background thread. It
 * emits a mapped result only when it differs, by equals, from the last one emitted. distinctMap
 * wires a DistinctObserver into a MediatorLiveData. Each change queues an ApplyMapTask, which
 * maps, compares and posts the result under a lock shared by all tasks of one mapping.
 */
package app.work;

import android.annotation.SuppressLint;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Maps the source on the executor and publishes a mapped value only when it differs from the last one.
 */
public class DistinctTransform {

    @SuppressLint("LambdaLast")
    public static <In, Out> LiveData<Out> distinctMap(
            final LiveData<In> src,
            final Function<In, Out> mapper,
            TaskExecutor executor) {

        // One lock per mapping serializes the tasks, so the comparison with lastValue and its
        // update cannot interleave.
        Object lock = new Object();

        final MediatorLiveData<Out> result = new MediatorLiveData<>();
        result.addSource(src, new DistinctObserver<>(executor, lock, mapper, result));
        return result;
    }

    static class DistinctObserver<In, Out> implements Observer<In> {

        final TaskExecutor executor;
        final Object lock;
        final Function<In, Out> mapper;
        final MediatorLiveData<Out> result;

        /**
         * The last emitted value. It starts as null, so the first non-null result is always
         * posted.
         */
        Out lastValue;

        DistinctObserver(
                TaskExecutor executor,
                Object lock,
                Function<In, Out> mapper,
                MediatorLiveData<Out> result) {
            this.executor = executor;
            this.lock = lock;
            this.mapper = mapper;
            this.result = result;
            this.lastValue = null;
        }

        @Override
        public void onChanged(In s) {
            // Mapping happens off the main thread, and results arrive through postValue, not
            // setValue.
            executor.executeOnTaskThread(new ApplyMapTask(this, s));
        }

        class ApplyMapTask implements Runnable {
            final DistinctObserver observer;
            final In value;

            ApplyMapTask(DistinctObserver observer, In value) {
                this.observer = observer;
                this.value = value;
            }

            @Override
            public void run() {
                synchronized (observer.lock) {
                    Out res = (Out) observer.mapper.apply(value);
                    // A null result is never posted first. After a non-null value, a null result
                    // differs by equals and is posted, which resets lastValue to null. Repeated
                    // equal values, such as A then A, post only once.
                    if (observer.lastValue == null && res != null) {
                        observer.lastValue = res;
                        observer.result.postValue(res);
                    } else if (observer.lastValue != null && !observer.lastValue.equals(res)) {
                        observer.lastValue = res;
                        observer.result.postValue(res);
                    }
                }
            }
        }
    }
}
