/*
 * No-argument Kotlin function type that adds no members of its own.
 */
package sync;

import kotlin.jvm.functions.Function0;

public interface Lazy<T> extends Function0<T> {
}
