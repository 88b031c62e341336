/*
 * Keeps log entries in an in-memory FIFO queue under the instance lock. enqueue wraps each string
 * in a state-0 entry with a random id and the current time. drainAll removes and returns every
 * queued entry in arrival order.
 */
package jp.co.weltalin.android.yas.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

class MemoryLogBuffer {

    synchronized List<LogEntry> drainAll() {
        List<LogEntry> events = new ArrayList<LogEntry>();
        // The size is read once under the lock, so exactly the entries present at the call are
        // removed.
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            events.add(queue.poll());
        }
        return events;
    }

    synchronized List<Long> enqueue(List<String> items) {
        List<Long> ids = new ArrayList<Long>();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            long createdDate = System.currentTimeMillis();
            // Ids come from Random.nextLong, so they can be negative and are not the database's
            // row ids.
            Long id = random.nextLong();
            LogEntry entry = new LogEntry(items.get(i), 0, createdDate);
            entry.setId(id);
            queue.add(entry);
            ids.add(id);
        }
        return (ids.size() == 0) ? new ArrayList<Long>() : ids;
    }

    synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    private Deque<LogEntry> queue = new ArrayDeque<LogEntry>();
    private final Random random = new Random();
}
