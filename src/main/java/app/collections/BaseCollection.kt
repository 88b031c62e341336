/*
 * Collection skeleton on AbstractCollection that makes each subclass supply its size.
 */
package app.collections

import java.util.AbstractCollection

abstract class BaseCollection<E> protected constructor() : AbstractCollection<E>() {
    abstract override val size: Int
}
