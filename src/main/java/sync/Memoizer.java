package sync;

/**
 * Type returned by SyncFactory.createMemoizer. It adds no members.
 */
public interface Memoizer<K, V> {
}
