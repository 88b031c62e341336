/*
 * One-argument function that also reports whether a given argument is valid.
 */
package sync;

import kotlin.jvm.functions.Function1;

public interface ValidatingFunction<P, R> extends Function1<P, R> {
    boolean isValid(final P p);
}
