/*
 * Declares creators for caches and memoizers, for memoized and validating functions built from a
 * function, and for lazy values built from a supplier. The lazy variants can take a default, a
 * recursive-call handler and a post-compute step. evaluate takes a supplier and returns a value of
 * its type.
 */
package sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface SyncFactory {
    <K, V> Cache<K, V> createCache();

    <K, V> Memoizer<K, V> createMemoizer();

    <K, V> MemoizedFunction<K, V> createMemoizedFunction(final Function1<? super K, ? extends V> p);

    <K, V> ValidatingFunction<K, V> createValidatingFunction(final Function1<? super K, ? extends V> p);

    <T> Lazy<T> createLazy(final Function0<? extends T> p);

    <T> InitializableLazy<T> createLazyWithDefault(final Function0<? extends T> p, final T t);

    <T> InitializableLazy<T> createLazyValue(final Function0<? extends T> p);

    <T> InitializableLazy<T> createInitializableLazy(final Function0<? extends T> p, final Function1<? super Boolean, ? extends T> onRecursiveCall, final Function1<? super T, Unit> postCompute);

    <T> T evaluate(final Function0<? extends T> p);
}
