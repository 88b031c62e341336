package app.collections

import java.util.AbstractList

/**
 * Provides a skeletal implementation of the [MutableList] interface.
 */
abstract class BaseList<E> protected constructor() : AbstractList<E>() {
    abstract override val size: Int
    /**
     * Abstract, so subclasses must define removal rather than inherit the throwing default.
     */
    abstract override fun removeAt(index: Int): E
}
