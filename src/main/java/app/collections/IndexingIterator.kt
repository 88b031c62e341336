package app.collections

/**
 * Iterator extended to increase index while iterating.
 * @param iterator the underlying wrapped iterator.
 */
class IndexingIterator<out T>(
    private val iterator: Iterator<T>
) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun hasNext(): Boolean = iterator.hasNext()
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun next(): IndexedValue<T> {
        // Past Int.MAX_VALUE elements the index wraps negative, and throwIndexOverflow is called
        // instead of returning it.
        val currentIndex = index++
        if (currentIndex < 0) throwIndexOverflow()
        return IndexedValue(currentIndex, iterator.next())
    }
}
