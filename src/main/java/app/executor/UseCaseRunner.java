/*
 * Wraps each submission in a Task, which runs compute and then completes, and in a
 * CallbackWrapper, which lets only the first of complete, error or cancel take effect. The Task
 * goes to the scheduler, and the wrapper sends every callback through the handler when there is
 * one. UseCase drives this class through submit and removeTask and stops tasks through
 * Task.cancel.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;

import app.executor.UseCase.Callback;
import app.executor.UseCase.Task;

/**
 * Runs use case tasks on a scheduler. With an async scheduler, callbacks are posted to the looper
 * of the thread that built the runner, or to the main looper if that thread has none; with a sync
 * scheduler, they run inline on the calling thread.
 */
public final class UseCaseRunner {

    private static UseCaseRunner instance;

    private final Handler handler;
    private final TaskScheduler scheduler;

    public UseCaseRunner(TaskScheduler taskScheduler) {
        if (taskScheduler.isAsync()) {
            // Uses the main looper when this thread has none, so the handler has a running queue
            // to post callbacks into.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new Handler(looper);
        } else {
            handler = null;
        }
        scheduler = taskScheduler;
    }

    /**
     * The first call fixes which thread's looper receives callbacks for every later user of the
     * shared instance.
     */
    public static UseCaseRunner getInstance() {
        if (instance == null) {
            instance = new UseCaseRunner(new ThreadPoolScheduler());
        }
        return instance;
    }

    /**
     * The cancel flag is checked again when the posted runnable runs, so a task cancelled after it
     * finished but before delivery stays silent. The same holds for errors and results below.
     */
    private <RES> void notifyComplete(final CallbackWrapper<RES> wrapper) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!wrapper.cancelled) {
                        wrapper.callback.onComplete();
                    }
                }
            });
        } else {
            wrapper.callback.onComplete();
        }
    }

    private <RES> void notifyError(final Throwable throwable, final CallbackWrapper<RES> wrapper) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!wrapper.cancelled) {
                        wrapper.callback.onError(throwable);
                    }
                }
            });
        } else {
            wrapper.callback.onError(throwable);
        }
    }

    private <RES> void notifyResult(final RES result, final CallbackWrapper<RES> wrapper) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!wrapper.cancelled) {
                        wrapper.callback.onResult(result);
                    }
                }
            });
        } else {
            wrapper.callback.onResult(result);
        }
    }

    /**
     * Builds the task around one wrapper, hands it to the scheduler and returns it in every case,
     * so the caller can track or cancel it. With a synchronous scheduler, the whole computation
     * and its callbacks have already run by the time this returns.
     */
    final <VAL, RES> Task submit(final UseCase<VAL, RES> useCase, Callback<RES> callback, final VAL value) {
        final CallbackWrapper<RES> wrapper = new CallbackWrapper<>(callback, this);
        final Task<VAL> t = new Task<VAL>() {
            volatile boolean running = false;
            // A task is equal only to another task of this same class whose value is non-null and
            // equal. Two tasks with null values are unequal unless they are the same object.
            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;
                Task other = (Task)o;
                VAL val1 = getValue();
                VAL val2 = (VAL)other.getValue();
                return val1 != null && val2 != null && val1.equals(val2);
            }

            // Returns null for a null value, the provider's key for a KeyProvider value, and the
            // value's toString otherwise.
            @Override
            public String getKey() {
                VAL val = getValue();
                if (val == null) {
                    return null;
                }
                if (val instanceof KeyProvider) {
                    return ((KeyProvider)val).getKey();
                }
                return val.toString();
            }

            @Override
            public VAL getValue() {
                return value;
            }

            @Override
            public boolean isRunning() {
                return running;
            }

            // compute reports through the wrapper, so if compute itself calls onComplete or
            // onError, that call wins and the trailing onComplete is ignored. An exception from
            // compute goes to the use case hook and then to the error callback, and is dropped if
            // the wrapper is already done.
            @Override
            public void run() {
                try {
                    running = true;
                    useCase.compute(wrapper, value);
                    wrapper.onComplete();
                } catch (Exception e) {
                    useCase.onError(e);
                    wrapper.onError(e);
                } finally {
                    running = false;
                }
            }

            @Override
            public void cancel() {
                wrapper.cancel();
            }
        };
        // A full pool rejects the task, and the wrapper reports that as an error, through the
        // handler when there is one.
        try {
            scheduler.execute(t);
        } catch (RejectedExecutionException e) {
            wrapper.onError(e);
        }
        return t;
    }

    public void removeTask(Task task) {
        scheduler.remove(task);
    }

    /**
     * Sits between compute and the caller's callback. The flags are volatile because the task
     * thread sets completed or failed while another thread may set cancelled.
     */
    private final static class CallbackWrapper<RES> implements Callback<RES> {

        private final Callback<RES> callback;
        private final UseCaseRunner runner;

        private volatile boolean cancelled, completed, failed;

        CallbackWrapper(Callback<RES> callback, UseCaseRunner runner) {
            this.callback = callback;
            this.runner = runner;
            completed = false;
            failed = false;
            cancelled = false;
        }

        /**
         * Once any flag is set, every later callback call is ignored.
         */
        private boolean isDone() {
            return completed || failed || cancelled;
        }

        @Override
        public void onError(Throwable throwable) {
            if (isDone()) {
                return;
            }
            failed = true;
            runner.notifyError(throwable, this);
        }

        @Override
        public void onComplete() {
            if (isDone()) {
                return;
            }
            completed = true;
            runner.notifyComplete(this);
        }

        /**
         * Results set no flag, so compute may deliver several before it completes.
         */
        @Override
        public void onResult(RES result) {
            if (isDone()) {
                return;
            }
            runner.notifyResult(result, this);
        }

        /**
         * Only sets the flag: a running compute keeps going, but its further callbacks are
         * dropped, and so are any still waiting in the handler queue.
         */
        public void cancel() {
            cancelled = true;
        }
    }
}
