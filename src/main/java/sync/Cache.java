/*
 * Declares getOrPut, which takes a key and a Kotlin supplier of a value.
 */
package sync;

import kotlin.jvm.functions.Function0;

public interface Cache<K, V> {
    V getOrPut(final K k, final Function0<? extends V> p);
}
