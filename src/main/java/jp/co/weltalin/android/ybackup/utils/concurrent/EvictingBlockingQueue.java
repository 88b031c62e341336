/*
 * Bounded BlockingQueue backed by a LinkedBlockingDeque that inserts at the tail. When full, add
 * and offer drop the oldest element at the head and pass it to an optional listener, then insert.
 * peek, poll and take read from the tail, so the newest element leaves first. remove() and
 * element() still work on the head, and put, timed offer and addAll wait or fail instead of
 * evicting. The remaining methods delegate directly to the deque.
 */
package jp.co.weltalin.android.ybackup.utils.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class EvictingBlockingQueue<E> implements BlockingQueue<E> {
    /**
     * Optional; while it is null, evicted elements are discarded without notice.
     */
    private EvictingBlockingQueue.Listener<E> evictionListener;
    private final BlockingDeque<E> deque;

    // When full, the oldest element is evicted and handed to the listener.
    @Override
    public boolean add(E e) {
        // Locking the deque makes the evict-and-retry sequence atomic relative to other add and
        // offer callers. The plain delegating methods do not take this lock.
        synchronized (deque) {
            try {
                deque.add(e);
                return true;
            } catch (IllegalStateException exception) {
                E head;
                if (evictionListener != null) {
                    head = deque.removeFirst();
                    evictionListener.onEvicted(head);
                } else {
                    deque.removeFirst();
                }

                // Retries through add itself, so if the deque is somehow full again another head
                // element is evicted.
                return add(e);
            }
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Goes straight to the deque with no eviction. Overflowing the capacity throws
        // IllegalStateException, and the elements inserted before the overflow stay in the queue.
        return deque.addAll(c);
    }

    public void setEvictionListener(EvictingBlockingQueue.Listener<E> listener) {
        this.evictionListener = listener;
    }

    @Override
    public void clear() {
        deque.clear();
    }

    @Override
    public boolean contains(Object o) {
        return deque.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return deque.containsAll(c);
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return deque.drainTo(c);
    }

    @Override
    public E element() {
        return deque.element();
    }

    @Override
    public boolean equals(Object o) {
        return deque.equals(o);
    }

    @Override
    public int hashCode() {
        return deque.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return deque.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return deque.iterator();
    }

    @Override
    public boolean offer(E e) {
        synchronized (deque) {
            // Same eviction path as add, but a full deque is detected by a false return instead of
            // an exception. The retry's result is returned as is, with no further eviction.
            if (deque.offer(e)) {
                return true;
            } else {
                E head;
                if (evictionListener != null) {
                    head = deque.removeFirst();
                    evictionListener.onEvicted(head);
                } else {
                    deque.removeFirst();
                }

                return deque.offer(e);
            }
        }
    }

    // Elements are taken from the tail, so the newest one comes first.
    @Override
    public E peek() {
        return deque.peekLast();
    }

    @Override
    public E poll() {
        return deque.pollLast();
    }

    @Override
    public void put(E e) throws InterruptedException {
        // Blocks until space frees up, so put never evicts.
        deque.put(e);
    }

    @Override
    public int remainingCapacity() {
        return deque.remainingCapacity();
    }

    @Override
    public E remove() {
        // Takes from the head, the oldest element, whereas poll and take remove the newest.
        return deque.remove();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return deque.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return deque.retainAll(c);
    }

    @Override
    public int size() {
        return deque.size();
    }

    @Override
    public E take() throws InterruptedException {
        // Waits for an element, then returns the most recently inserted one.
        return deque.takeLast();
    }

    @Override
    public Object[] toArray() {
        return deque.toArray();
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        return deque.drainTo(c, maxElements);
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        return deque.pollLast(timeout, unit);
    }

    @Override
    public boolean remove(Object o) {
        return deque.remove(o);
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return deque.toArray(a);
    }

    public interface Listener<E> {
        void onEvicted(E element);
    }

    public EvictingBlockingQueue(int capacity) {
        // The capacity is fixed here. LinkedBlockingDeque rejects a capacity of zero or less with
        // IllegalArgumentException.
        this.deque = new LinkedBlockingDeque(capacity);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for space instead of evicting.
        return deque.offer(e, timeout, unit);
    }
}
