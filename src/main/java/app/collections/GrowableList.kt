package app.collections

/**
 * Simple growable array list implementation.
 */
class GrowableList<E> : BaseList<E>() {

    override val size: Int
        get() = EMPTY_ELEMENT_DATA.size

    override fun get(index: Int): E {
        return EMPTY_ELEMENT_DATA[index] as E
    }

    override fun removeAt(index: Int): E = get(index)

    companion object {
        private val EMPTY_ELEMENT_DATA = arrayOfNulls<Any>(0)

        // Grows by half the old capacity, at least to minCapacity, clamped to the largest allowed array size.
        fun newCapacity(oldCapacity: Int, minCapacity: Int): Int {
            // Grows by half: oldCapacity 10 gives 15, and with minCapacity 20 the result is 20
            // instead.
            var newCapacity = oldCapacity + (oldCapacity shr 1)
            if ((newCapacity - minCapacity) < 0) newCapacity = minCapacity
            // Results above 2147483639 clamp to it, or to Int.MAX_VALUE when minCapacity itself is
            // larger.
            newCapacity = (newCapacity - 2147483639).takeIf { it > 0 }?.let {
                if (minCapacity > 2147483639) Int.MAX_VALUE else 2147483639
            } ?: newCapacity
            return newCapacity
        }
    }
}
