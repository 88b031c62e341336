package app.collections

import kotlin.collections.asIterable as stdAsIterable
import kotlin.collections.asList as stdAsList
import kotlin.collections.asSequence as stdAsSequence
import kotlin.collections.contains as stdContains
import kotlin.collections.copyInto as stdCopyInto
import kotlin.collections.copyOfRange as stdCopyOfRange
import kotlin.collections.elementAt as stdElementAt
import kotlin.collections.fill as stdFill
import kotlin.collections.filterNotNull as stdFilterNotNull
import kotlin.collections.first as stdFirst
import kotlin.collections.getOrNull as stdGetOrNull
import kotlin.collections.indexOf as stdIndexOf
import kotlin.collections.joinTo as stdJoinTo
import kotlin.collections.joinToString as stdJoinToString
import kotlin.collections.last as stdLast
import kotlin.collections.lastIndex as stdLastIndex
import kotlin.collections.lastOrNull as stdLastOrNull
import kotlin.collections.map as stdMap
import kotlin.collections.plus as stdPlus
import kotlin.collections.random as stdRandom
import kotlin.collections.single as stdSingle
import kotlin.collections.singleOrNull as stdSingleOrNull
import kotlin.collections.sortedWith as stdSortedWith
import kotlin.collections.toList as stdToList
import kotlin.collections.toMutableList as stdToMutableList
import kotlin.collections.toSet as stdToSet
import kotlin.collections.zip as stdZip

/**
 * Returns an element at given [index] or throws an [IndexOutOfBoundsException] if the [index] is out of bounds of this array.
 * 
 */
public fun <T> Array<out T>.elementAt(index: Int): T = this.stdElementAt(index)

/**
 * Returns the index of the first occurrence of the specified element in the array, or -1 if the specified
 * element is not contained in the array.
 * 
 */
public fun <T> Array<out T>.indexOf(element: T): Int = this.stdIndexOf(element)

/**
 * Appends the string representation of each element in this array to the given [buffer] and returns it.
 *
 * Each element is appended using the specified [transform] function if it is present,
 * or converted to a string otherwise.
 * If the resulting string is longer than [limit], only the beginning of it,
 * specified by [limit] (not counting the [prefix]), is appended to the [buffer]
 * and the [truncated] string is appended next to signify a partial result.
 *
 * @param separator the string to be appended between elements.
 * @param prefix the string to be appended before the first element.
 * @param postfix the string to be appended after the last element.
 * @param limit the maximum number of elements to append,
 *              the rest of the elements (if any) are replaced by the [truncated] string.
 *              -1 means no limit.
 * @param truncated the string to replace the rest of the elements
 *                  if their number is greater than the specified [limit], must not be changed
 *                  if [limit] is not exceeded.
 * @param transform A function that is supposed to transform the given element to a [CharSequence],
 *                  applied to the [Array] element. If `null`, elements are converted to strings using [Any.toString].
 *
 */
public fun <T, A : Appendable> Array<out T>.joinTo(buffer: A, separator: CharSequence = ", ", prefix: CharSequence = "", postfix: CharSequence = "", limit: Int = -1, truncated: CharSequence = "...", transform: ((T) -> CharSequence)? = null): A = this.stdJoinTo(buffer, separator, prefix, postfix, limit, truncated, transform)

/**
 * Creates a string from all the elements separated using [separator] and using the given [prefix] and [postfix] if supplied.
 *
 * If the collection could be huge, you can specify a non-negative value of [limit], in which case only the first [limit]
 * elements will be appended, followed by the [truncated] string (which defaults to "...").
 *
 * @param separator the string to be appended between elements.
 * @param prefix the string to be appended before the first element.
 * @param postfix the string to be appended after the last element.
 * @param limit the maximum number of elements to append,
 *              the rest of the elements (if any) are replaced by the [truncated] string.
 *              -1 means no limit.
 * @param truncated the string to replace the rest of the elements
 *                  if their number is greater than the specified [limit], must not be changed
 *                  if [limit] is not exceeded.
 * @param transform A function that is supposed to transform the given element to a [CharSequence],
 *                  applied to the [Array] element. If `null`, elements are converted to strings using [Any.toString].
 *
 */
public fun <T> Array<out T>.joinToString(separator: CharSequence = ", ", prefix: CharSequence = "", postfix: CharSequence = "", limit: Int = -1, truncated: CharSequence = "...", transform: ((T) -> CharSequence)? = null): String = this.stdJoinToString(separator, prefix, postfix, limit, truncated, transform)

/**
 * Returns the first element of an array or throws a [NoSuchElementException] if the array is empty.
 *
 */
public fun <T> Array<out T>.first(): T = this.stdFirst()

/**
 * Returns a list containing the results of applying the given [transform] function
 * to each element of the original array.
 *
 */
public fun <T, R> Array<out T>.map(transform: (T) -> R): List<R> = this.stdMap(transform)

/**
 * Returns the only character; an empty array throws NoSuchElementException and more than one
 * character throws IllegalArgumentException.
 */
public fun CharArray.single(): Char = this.stdSingle()

/**
 * Returns the last element of an array or throws a [NoSuchElementException] if the array is empty.
 *
 */
public fun <T> Array<out T>.last(): T = this.stdLast()

/**
 * Returns the last element of an array, or `null` if the array is empty.
 * 
 */
public fun <T> Array<out T>.lastOrNull(): T? = this.stdLastOrNull()

/**
 * Returns a list of all elements sorted according to the specified [comparator].
 *
 * The sort is _stable_. It means that equal elements
 * preserve their order relative to each other after sorting.
 */
public fun <T> Array<out T>.sortedWith(comparator: Comparator<in T>): List<T> = this.stdSortedWith(comparator)

/**
 * Returns a [List] that wraps the original array.
 */
public fun ByteArray.asList(): List<Byte> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun CharArray.asList(): List<Char> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun DoubleArray.asList(): List<Double> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun FloatArray.asList(): List<Float> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun IntArray.asList(): List<Int> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun LongArray.asList(): List<Long> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun <T> Array<out T>.asList(): List<T> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun ShortArray.asList(): List<Short> = this.stdAsList()

/**
 * Returns a [List] that wraps the original array.
 */
public fun BooleanArray.asList(): List<Boolean> = this.stdAsList()

/**
 * Copies into a new list, so later writes to the array are not seen; an empty array gives an empty
 * list.
 */
public fun IntArray.toList(): List<Int> = this.stdToList()

/**
 * Copies into a new list, so later writes to the array are not seen; an empty array gives an empty
 * list.
 */
public fun <T> Array<out T>.toList(): List<T> = this.stdToList()

/**
 * Copies source indices startIndex until endIndex, end exclusive, to destination starting at
 * destinationOffset, and returns destination. For example, startIndex 2, endIndex 5 and offset 1
 * write destination[1] to destination[3]. A range that does not fit either array throws.
 */
public fun ByteArray.copyInto(destination: ByteArray, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = this.size): ByteArray = this.stdCopyInto(destination, destinationOffset, startIndex, endIndex)

/**
 * Same rules as the ByteArray version: endIndex is exclusive and the destination is returned.
 * Source and destination may be the same array.
 */
public fun <T> Array<T>.copyInto(destination: Array<T>, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = this.size): Array<T> = this.stdCopyInto(destination, destinationOffset, startIndex, endIndex)

/**
 * Returns a new array of length toIndex minus fromIndex, so (1, 4) gives 3 bytes. toIndex past the
 * size, or fromIndex after toIndex, throws.
 */
public fun ByteArray.copyOfRange(fromIndex: Int, toIndex: Int): ByteArray = this.stdCopyOfRange(fromIndex, toIndex)

/**
 * Same bounds as the ByteArray version, with toIndex exclusive; the result is a new array.
 */
public fun <T> Array<T>.copyOfRange(fromIndex: Int, toIndex: Int): Array<T> = this.stdCopyOfRange(fromIndex, toIndex)

/**
 * Returns a list containing all elements that are not `null`.
 */
public fun <T : Any> Array<out T?>.filterNotNull(): List<T> = this.stdFilterNotNull()

/**
 * Returns a new [MutableList] filled with all elements of this array.
 */
public fun <T> Array<out T>.toMutableList(): MutableList<T> = this.stdToMutableList()

/**
 * toIndex is exclusive and both bounds are required here, unlike the Array version.
 */
public fun IntArray.fill(element: Int, fromIndex: Int, toIndex: Int) {
    this.stdFill(element, fromIndex, toIndex)
}

/**
 * With the defaults the whole array is overwritten with element.
 */
public fun <T> Array<T>.fill(element: T, fromIndex: Int = 0, toIndex: Int = this.size) {
    this.stdFill(element, fromIndex, toIndex)
}

/**
 * Returns an array containing all elements of the original array and then the given [element].
 */
public operator fun <T> Array<T>.plus(element: Array<T>): Array<T> = this.stdPlus(element)

/**
 * Returns a [Set] of all elements of the array.
 */
public fun <T : Any?> Array<out T>.toSet(): Set<T> {
    // Duplicates collapse to one entry, and iteration follows the order in which elements first
    // appear in the array.
    return this.stdToSet()
}

/**
 * Returns a [Iterable] that wraps the original array.
 */
public fun <T> Array<out T>.asIterable(): Iterable<T> {
    // Reads the array live without copying, so writes made before iteration are seen.
    return this.stdAsIterable()
}

/**
 * Returns a [Sequence] that wraps the original array.
 */
public fun <T> Array<out T>.asSequence(): Sequence<T> = this.stdAsSequence()

/**
 * Returns a list of pairs built from elements of both collections with same indexes.
 * List has length of shortest collection.
 *
 */
public infix fun <T, R> Array<out T>.zip(other: Array<out R>): List<Pair<T, R>> = this.stdZip(other)

/**
 * Returns a lazy [Iterable] wrapping the original array, providing the index for each array element.
 */
public fun <T> Array<out T>.withIndex(): Iterable<IndexedValue<T>> = IndexingIterable { iterator() }

/**
 * Returns `true` if [element] is found in the array.
 */
public operator fun <T> Array<out T>.contains(element: T): Boolean = this.stdContains(element)

/**
 * Picks an element with the default Random and throws NoSuchElementException on an empty array.
 */
public fun <T> Array<out T>.random(): T = this.stdRandom()

/**
 * Returns null for an empty array or one with more than one element, and also when the single
 * element is itself null.
 */
public fun <T> Array<out T>.singleOrNull(): T? = this.stdSingleOrNull()

/**
 * Returns the last valid index for the array.
 */
public inline val <T> Array<out T>.lastIndex: Int
    get() = this.stdLastIndex

/**
 * Returns an element at the given [index] or `null` if the [index] is out of bounds of this array.
 * 
 */
public fun IntArray.getOrNull(index: Int): Int? = this.stdGetOrNull(index)
