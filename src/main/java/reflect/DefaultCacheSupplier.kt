/*
 * A zero-argument lambda that creates a new GetterImpl for the outer property on each call.
 */
package reflect

import kotlin.jvm.internal.Lambda

private class DefaultCacheSupplier(private val outer: SimplePropertyImpl) : Lambda<SimplePropertyImpl.GetterImpl<*>>(0), () -> SimplePropertyImpl.GetterImpl<*> {
    override fun invoke(): SimplePropertyImpl.GetterImpl<*> = SimplePropertyImpl.GetterImpl(this.outer)
}
