/*
 * Immutable bundle of an application context and two debug flags, with value-based equality over
 * all three fields so that equal settings compare equal.
 */
package app.cookie;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class InitInput {
    public final Context applicationContext;
    public final boolean isDebug;
    public final boolean isDisabledLoginAuthWhenDebug;

    public InitInput(Context applicationContext, boolean isDebug, boolean isDisabledLoginAuthWhenDebug) {
        // Only the context is checked; the booleans cannot be null.
        Intrinsics.checkNotNullParameter(applicationContext, "applicationContext");

        this.applicationContext = applicationContext;
        this.isDebug = isDebug;
        this.isDisabledLoginAuthWhenDebug = isDisabledLoginAuthWhenDebug;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof InitInput)) {
            return false;
        } else {
            InitInput input = (InitInput) other;
            // Comparison stops at the first differing field, starting with the context.
            if (!Intrinsics.areEqual(this.applicationContext, input.applicationContext)) {
                return false;
            } else if (this.isDebug != input.isDebug) {
                return false;
            } else {
                return this.isDisabledLoginAuthWhenDebug == input.isDisabledLoginAuthWhenDebug;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination: a context hash of 10 with isDebug true and the other
        // flag false gives (10*31+1)*31+0 = 9641.
        int result = this.applicationContext.hashCode();
        result = result * 31 + (this.isDebug ? 1 : 0);
        result = result * 31 + (this.isDisabledLoginAuthWhenDebug ? 1 : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "InitInput(applicationContext=" + this.applicationContext + ", isDebug=" + this.isDebug + ", isDisabledLoginAuthWhenDebug=" + this.isDisabledLoginAuthWhenDebug + ")";
    }
}
