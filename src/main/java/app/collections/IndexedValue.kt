package app.collections

/**
 * An indexed value provided by an iterator.
 *
 * @param index the number of the value in iteration order, starting from zero.
 * @property value the value itself.
 *
 * @constructor Creates an indexed value.
 */
data class IndexedValue<out T>(public val index: Int, public val value: T)
