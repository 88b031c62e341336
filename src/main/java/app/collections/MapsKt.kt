package app.collections

import java.util.SortedMap
import kotlin.collections.getValue as stdGetValue
import kotlin.collections.orEmpty as stdOrEmpty
import kotlin.collections.plus as stdPlus
import kotlin.collections.toMap as stdToMap
import kotlin.collections.toMutableMap as stdToMutableMap
import kotlin.collections.toSortedMap as stdToSortedMap

public fun <K, V> Map<out K, V>.toMap(): Map<K, V> = this.stdToMap()

public fun <K, V> Map<out K, V>.toMutableMap(): MutableMap<K, V> = this.stdToMutableMap()

/**
 * A null map becomes an empty map, so callers need no null check.
 */
public fun <K, V> Map<K, V>?.orEmpty(): Map<K, V> = this.stdOrEmpty()

public fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()

public fun <K, V> mutableMapOf(): MutableMap<K, V> = kotlin.collections.mutableMapOf()

/**
 * Returns the initial capacity for a hash map expected to hold [expectedSize] entries.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
public fun mapCapacity(expectedSize: Int): Int = kotlin.collections.mapCapacity(expectedSize)

/**
 * Returns a new read-only map initialized with the specified pair.
 */
public fun <K, V> Pair<K, V>.mapOf(): Map<K, V> = kotlin.collections.mapOf(this)

public fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)

public fun <K, V> hashMapOf(vararg pairs: Pair<K, V>): HashMap<K, V> = kotlin.collections.hashMapOf(*pairs)

/**
 * Throws NoSuchElementException when the key is absent, rather than returning null.
 */
public fun <K, V> Map<K, V>.getValue(key: K): V = this.stdGetValue(key)

/**
 * On a duplicate key the entry from the right-hand map wins.
 */
public operator fun <K, V> Map<out K, V>.plus(map: Map<out K, V>): Map<K, V> = this.stdPlus(map)

/**
 * If the key already exists, the pair's value replaces the old one.
 */
public operator fun <K, V> Map<out K, V>.plus(pair: Pair<K, V>): Map<K, V> = this.stdPlus(pair)

/**
 * When keys repeat, the last pair for that key wins.
 */
public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> = this.stdToMap()

/**
 * Returns a new [SortedMap] with the specified [comparator] containing all key-value pairs from the given map.
 */
public fun <K, V> Map<out K, V>.toSortedMap(comparator: Comparator<in K>): SortedMap<K, V> = this.stdToSortedMap(comparator)
