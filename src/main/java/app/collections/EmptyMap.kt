/*
 * Single shared empty read-only map. Every lookup misses, and its entry, key and value views are
 * the shared empty collections.
 */
package app.collections

import java.io.Serializable

/**
 * A read-only map that never holds any entries.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object EmptyMap : Map<Any?, Nothing>, Serializable {
    /**
     * Equality follows the Map contract, so this equals any empty map. A hash of 0 matches the sum
     * over no entries.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true

    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = EmptySet
    override val keys: Set<Any?> get() = EmptySet
    override val values: Collection<Nothing> get() = EmptyList
}
