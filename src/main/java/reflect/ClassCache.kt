package reflect

/** Looks up the value computed for a class. */
internal abstract class ClassCache<V> {
    /**
     * Whether repeated calls for one key return the same value depends on the implementation.
     */
    abstract fun compute(key: Class<*>): V
}
