package reflect

internal object ClassCacheFactory {
    /**
     * Fixed at false, so create always returns MapClassCache whatever the probe finds.
     */
    private val useClassValue: Boolean = false

    init {
        // Probes for java.lang.ClassValue; the outcome is not used and useClassValue stays false.
        runCatching { Class.forName("java.lang.ClassValue") }.map { true }.getOrDefault(false)
    }

    fun <V> create(compute: (Class<*>) -> V): ClassCache<V> {
        return if (useClassValue) CustomLogUtil(compute) else MapClassCache(compute)
    }
}
