package app.collections

/**
 * A read-only map that can resolve a value for a key through [getOrImplicitDefault].
 */
internal interface MutableMapLike<K, V> : Map<K, V> {
    /**
     * Implementations decide what value is returned when the key is absent.
     */
    fun getOrImplicitDefault(key: K): V
}
