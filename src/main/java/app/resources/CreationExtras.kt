/*
 * Abstract key-value holder: each instance owns a mutable map exposed through getData, subclasses
 * define get, and Empty always answers null.
 */
package app.resources

/**
 * ViewModel を作成するためのキーバリューセット
 */
abstract class CreationExtras {
    private val data = mutableMapOf<Key<*>, Any?>()

    fun getData(): MutableMap<Key<*>, Any?> = data

    /**
     * キーからvalueを取得する.
     */
    abstract operator fun <T> get(key: Key<T>): T?

    interface Key<T>

    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
