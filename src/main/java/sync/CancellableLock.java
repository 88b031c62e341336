/*
 * Wraps a Lock so that waiting to acquire it can be cancelled. lock polls with a timed tryLock and
 * runs the cancellation check between attempts. unlock comes unchanged from LockDelegate.
 */
package sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CancellableLock extends LockDelegate {
    private final Runnable checkCancelled;
    private final Function1<InterruptedException, Unit> interruptedHandler;

    public CancellableLock(final Lock lock, final Runnable checkCancelled, final Function1<? super InterruptedException, Unit> interruptedExceptionHandler) {
        super(lock);

        Intrinsics.checkNotNullParameter(lock, "lock");
        Intrinsics.checkNotNullParameter(checkCancelled, "checkCancelled");
        Intrinsics.checkNotNullParameter(interruptedExceptionHandler, "interruptedExceptionHandler");

        this.checkCancelled = checkCancelled;
        this.interruptedHandler = (Function1<InterruptedException, Unit>)interruptedExceptionHandler;
    }

    public CancellableLock(final Runnable checkCancelled, final Function1<? super InterruptedException, Unit> interruptedExceptionHandler) {
        // Uses a fresh ReentrantLock when no lock is supplied.
        this(new ReentrantLock(), checkCancelled, interruptedExceptionHandler);

        Intrinsics.checkNotNullParameter(checkCancelled, "checkCancelled");
        Intrinsics.checkNotNullParameter(interruptedExceptionHandler, "interruptedExceptionHandler");
    }

    @Override
    public void lock() {
        try {
            // Poll the lock so that cancellation is checked while waiting
            while (!this.getLock().tryLock(50L, TimeUnit.MILLISECONDS)) {
                this.checkCancelled.run();
            }
        } catch (InterruptedException e) {
            // On interruption the handler runs, and lock returns without holding the lock unless
            // the handler throws.
            this.interruptedHandler.invoke(e);
        }
    }
}
