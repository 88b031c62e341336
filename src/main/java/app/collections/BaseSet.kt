package app.collections

import java.util.AbstractSet

/**
 * Provides a skeletal implementation of the [MutableSet] interface.
 */
abstract class BaseSet<E> protected constructor() : AbstractSet<E>() {
    /**
     * Redeclared abstract, so each subclass must supply its own size.
     */
    abstract override val size: Int
}
