package app.collections

/**
 * A base class to simplify implementing iterators so that implementations only have to implement [computeNext]
 * to implement the iterator, calling [done] when the iteration is complete.
 */
abstract class AbstractIterator<T> : Iterator<T> {
    private var nextValue: T? = null
    private var state = State.NotReady

    protected abstract fun computeNext()

    /**
     * Sets the next value in an iteration and sets the state of the iteration to [State.Ready].
     */
    protected fun setNext(value: T) {
        nextValue = value
        state = State.Ready
    }

    /**
     * Sets the state of the iteration to [State.Done].
     **/
    protected fun done() {
        state = State.Done
    }

    override fun hasNext(): Boolean {
        require(state != State.Failed)
        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryToComputeNext()
        }
    }

    private fun tryToComputeNext(): Boolean {
        // State is Failed before computeNext runs, so if it throws, or returns without setNext or
        // done, the next hasNext fails its require.
        state = State.Failed
        computeNext()
        return state == State.Ready
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Reset so the following hasNext computes a fresh value.
        state = State.NotReady
        // Unchecked cast, because T may be nullable and null cannot mark absence.
        return nextValue as T
    }
}
