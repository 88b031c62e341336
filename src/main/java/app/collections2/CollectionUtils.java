/*
 * Collection helpers: merge forms an order-keeping union of two collections, reusing the first
 * when it can, and nonEmptyScopes collects the usable scopes from an iterable into a SmartList.
 */
package app.collections2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope;
import kotlin.reflect.jvm.internal.impl.utils.SmartList;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class CollectionUtils {
    /**
     * Cases in order: an empty second collection returns the first as it is, even null; a null
     * first returns the second; a LinkedHashSet first is changed in place; any other first is
     * copied. Example: list [a, b] with [b, c] gives a new set {a, b, c}.
     */
    public static final <T> Collection<T> merge(Collection<? extends T> collection, Collection<? extends T> collection2) {
        Intrinsics.checkNotNullParameter(collection2, "collection");
        if (collection2.isEmpty()) {
            return (Collection<T>) collection;
        }
        if (collection == null) {
            return (Collection<T>) collection2;
        }
        if (collection instanceof LinkedHashSet) {
            ((LinkedHashSet) collection).addAll(collection2);
            return (Collection<T>) collection;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet(collection);
        linkedHashSet.addAll(collection2);
        return linkedHashSet;
    }

    public static final SmartList<MemberScope> nonEmptyScopes(Iterable<? extends MemberScope> iterable) {
        Intrinsics.checkNotNullParameter(iterable, "scopes");
        SmartList<MemberScope> scopeSet = new SmartList<>();
        for (Object obj : iterable) {
            // Null entries and the empty scope are skipped
            if (!((obj == null || obj == MemberScope.Empty.INSTANCE) ? false : true)) {
                obj = null;
            }
            MemberScope scope = (MemberScope) obj;
            if (scope != null) {
                scopeSet.add(scope);
            }
        }
        return scopeSet;
    }
}
