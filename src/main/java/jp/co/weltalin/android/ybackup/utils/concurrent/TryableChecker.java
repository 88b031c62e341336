/*
 * Counts attempts per key and decides whether another attempt is allowed. recordAttempt starts a
 * count at 1 or increments it; isAllowed returns false once the count reaches maxTries. An entry
 * whose first attempt is older than expiryMillis is treated as fresh, and callers pass the current
 * time in. With create(), maxTries is 1 and the window is 12 hours, so a single recorded attempt
 * blocks the key until the window has passed.
 */
package jp.co.weltalin.android.ybackup.utils.concurrent;

import java.util.HashMap;
import java.util.Map;

public class TryableChecker<K> {
    private final Map<K, Entry> entries;
    private final int maxTries;
    private final long expiryMillis;

    private TryableChecker() {
        this(0);
    }

    private void store(K id, Long time, int count) {
        entries.put(id, new Entry(time, count));
    }

    // Entries expire after 12 hours.
    public static <X> TryableChecker<X> create() {
        return new TryableChecker(43200000);
    }

    public synchronized boolean isAllowed(K id, Long now) {
        Entry old = entries.get(id);
        if (old == null) {
            return true;
        }

        // The window runs from the first attempt, not the latest. For example, with an attempt
        // recorded at 0 and now = 43,200,001, the entry is removed and the call returns true. An
        // expiry of 0 disables expiry altogether.
        if ( (expiryMillis != 0) && (now - old.timestamp > expiryMillis) ) {
            entries.remove(id);
            return true;
        }

        if (maxTries <= old.count) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Synchronization comes from isAllowed, but the check and recordAttempt are separate locked
     * calls.
     */
    public void checkAllowed(K filterTarget, Long now) throws TryableCheckerException {
        if (!isAllowed(filterTarget, now)) {
            throw new TryableCheckerException(filterTarget.toString() + " is containing filter.");
        }
    }

    public synchronized void recordAttempt(K id, Long now) {
        Entry old = entries.get(id);
        // && binds tighter than ||, so the count resets when there is no entry or when the entry
        // has expired. Otherwise the original timestamp is kept and the count increases, e.g.
        // count 1 becomes 2.
        boolean resetCount = ( (old == null) || (expiryMillis != 0) && (now - old.timestamp > expiryMillis) );
        store(id, (resetCount) ? (now) : (old.timestamp), (resetCount) ? (1) : (old.count + 1));
    }

    public static class TryableCheckerException extends Exception {
        public TryableCheckerException(String message) {
            super(message);
        }
    }

    private static class Entry {
        public final long timestamp;
        public final int count;

        private Entry(long timestamp, int count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }

    private TryableChecker(long expiryMillis) {
        this(expiryMillis, 0);
    }

    private TryableChecker(long expiryMillis, int maxRetry) {
        this.expiryMillis = expiryMillis;
        // Converts allowed retries into allowed tries: maxRetry 0 gives one try.
        this.maxTries = maxRetry + 1;
        entries = new HashMap();
    }
}
