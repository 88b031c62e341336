/*
 * Models a property read through two receivers. Invoking the property and invoking its getter both
 * go through callWithReceivers, which delegates to the getter's call.
 */
package reflect

import java.lang.reflect.Member
import kotlin.LazyThreadSafetyMode.PUBLICATION
import s9.t0_2

public open class PropertyImpl<D, E, V> internal constructor(
        container: WorkerEventFactory,
        descriptor: t0_2
) : BasePropertyImpl<V>(container, descriptor), Function2<D, E, V> {
    /**
     * In PUBLICATION mode several threads may run the initializer at once, but every caller sees
     * the first GetterImpl that was stored.
     */
    public override val getter: GetterImpl<D, E, V> by lazy(PUBLICATION) { GetterImpl(this) }

    private val member: Member by lazy(PUBLICATION) { computeMember() }

    public open fun callWithReceivers(receiver1: D, receiver2: E): V = getter.call(receiver1, receiver2)

    public override fun invoke(receiver1: D, receiver2: E): V = callWithReceivers(receiver1, receiver2)

    public class GetterImpl<D, E, V> internal constructor(
            property: PropertyImpl<D, E, out V>
    ) : BasePropertyImpl.Getter<V>(), Function2<D, E, V> {
        @Suppress("UNCHECKED_CAST")
        public override val property: PropertyImpl<D, E, V> = property as PropertyImpl<D, E, V>

        // Routes back to the property, so overriding callWithReceivers changes both ways of
        // invoking it.
        public override fun invoke(receiver1: D, receiver2: E): V = property.callWithReceivers(receiver1, receiver2)
    }
}
