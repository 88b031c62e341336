/*
 * Copies another CreationExtras' entries when constructed (none by default); set then adds or
 * overwrites values, which get casts back.
 */
package app.resources

/**
 * 値を追加できる CreationExtras.
 */
class MutableExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        getData().putAll(initialExtras.getData())
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Key<T>): T = getData()[key] as T

    fun <T> set(key: Key<T>, t: T) {
        getData()[key] = t
    }
}
