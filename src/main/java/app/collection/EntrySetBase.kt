/*
 * Base for entry-set views that route membership tests and removal to subclass hooks; contains and
 * remove are final, so subclasses implement matchesEntry and removeEntry.
 */
package app.collection

abstract class EntrySetBase<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>(){

    final override fun contains(element: E): Boolean {
        return matchesEntry(element)
    }

    abstract fun matchesEntry(entry: Map.Entry<K, V>): Boolean

    final override fun remove(element: E): Boolean {
        return removeEntry(element)
    }

    /**
     * Takes a wildcard entry, so an implementation must check key and value types itself.
     */
    abstract fun removeEntry(entry: Map.Entry<*, *>): Boolean
}
