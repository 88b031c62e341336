/*
 * Immutable wrapper around one nullable string with value equality: two instances are equal when
 * their strings are equal or both null, and hashCode gives 0 for null so it stays consistent with
 * equals.
 */
package app.cookie;

import kotlin.jvm.internal.Intrinsics;

public final class GetValueOutput {
    public final String value;

    public GetValueOutput(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof GetValueOutput)) {
            return false;
        } else {
            GetValueOutput output = (GetValueOutput) other;
            return Intrinsics.areEqual(this.value, output.value);
        }
    }

    @Override
    public final int hashCode() {
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "GetValueOutput(value=" + this.value + ")";
    }
}
