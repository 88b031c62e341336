/*
 * Lock abstraction with lock and unlock; its Companion factory picks between a cancellable lock
 * and a plain reentrant one.
 */
package sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SyncLock {
    Factory Companion = Factory.INSTANCE;

    void lock();

    void unlock();

    final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {}

        public final LockDelegate newCancellableLock(Runnable canceller, Function1<? super InterruptedException, Unit> interruptedHandler) {
            LockDelegate simpleLock;
            // CancellableLock needs both callbacks. If either is null, the result is a plain
            // LockDelegate over a new ReentrantLock.
            if (canceller != null && interruptedHandler != null) {
                simpleLock = new CancellableLock(canceller, interruptedHandler);
            } else {
                simpleLock = new LockDelegate(null, 1, null);
            }

            return simpleLock;
        }
    }
}
