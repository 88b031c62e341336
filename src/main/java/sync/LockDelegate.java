/*
 * Passes lock and unlock straight through to a wrapped Lock, which subclasses reach through
 * getLock.
 */
package sync;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockDelegate implements SyncLock {
    private final Lock lock;

    protected final Lock getLock() {
        return this.lock;
    }

    public LockDelegate(final Lock lock) {
        Intrinsics.checkNotNullParameter(lock, "lock");

        this.lock = lock;
    }

    @Override
    public void lock() {
        this.lock.lock();
    }

    @Override
    public void unlock() {
        this.lock.unlock();
    }

    // Bit 0 of the mask selects a new ReentrantLock instead of the given lock
    public LockDelegate(Lock lock, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new ReentrantLock() : lock);
    }
}
