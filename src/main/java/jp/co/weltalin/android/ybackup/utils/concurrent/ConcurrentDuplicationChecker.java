/*
 * Keeps a thread-safe set of claimed items. register claims an item and throws
 * DuplicationException if an equal item (by equals) is already held; unregister releases it and
 * reports whether it was held.
 */
package jp.co.weltalin.android.ybackup.utils.concurrent;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentDuplicationChecker<T> {
    private final List<T> items = new ArrayList();

    private ConcurrentDuplicationChecker() {
    }

    /**
     * Not synchronized itself, so the contains test and the add are atomic only because register
     * calls it while holding the instance lock.
     */
    private boolean containsOrAdd(T item) {
        boolean result = items.contains(item);
        if (!result) {
            items.add(item);
        }
        return result;
    }

    public static <X> ConcurrentDuplicationChecker<X> create() {
        return new ConcurrentDuplicationChecker();
    }

    public synchronized void register(T filterTarget) throws DuplicationException {
        if (containsOrAdd(filterTarget)) {
            throw new DuplicationException(filterTarget.toString() + " is containing filter.");
        }
    }

    public synchronized boolean unregister(T filterTarget) {
        return items.remove(filterTarget);
    }

    public static class DuplicationException extends Exception {
        public DuplicationException(String message) {
            super(message);
        }
    }
}
