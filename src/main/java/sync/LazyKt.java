/*
 * Property-delegate getters that let either lazy type back a Kotlin property. Each overload
 * ignores the owning object, null-checks the receiver and the property, and returns the result of
 * the lazy value's invoke.
 */
package sync;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class LazyKt {

    public static final <T> T getValue(InitializableLazy<? extends T> lazyValue, Object it, KProperty<?> p) {
        Intrinsics.checkNotNullParameter(lazyValue, "<this>");
        Intrinsics.checkNotNullParameter(p, "p");
        return (lazyValue.invoke());
    }

    public static final <T> T getValue(Lazy<? extends T> lazyValue, Object it, KProperty<?> p) {
        Intrinsics.checkNotNullParameter(lazyValue, "<this>");
        Intrinsics.checkNotNullParameter(p, "p");
        return (lazyValue.invoke());
    }
}
