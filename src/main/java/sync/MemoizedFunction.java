/*
 * One-argument Kotlin function type with no members of its own.
 */
package sync;

import kotlin.jvm.functions.Function1;

public interface MemoizedFunction<P, R> extends Function1<P, R> {
}
