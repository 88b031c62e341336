package app.collections

/**
 * A wrapper around [Iterable] that returns indexed values.
 */
class IndexingIterable<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {
    /**
     * Builds a fresh iterator on each call, so every pass restarts at index 0.
     */
    override fun iterator(): Iterator<IndexedValue<T>> {
        return IndexingIterator(iteratorFactory())
    }
}
