/*
 * No-argument function that also reports whether it has been initialized.
 */
package sync;

import kotlin.jvm.functions.Function0;

public interface InitializableLazy<T> extends Function0<T> {
    boolean isInitialized();
}
