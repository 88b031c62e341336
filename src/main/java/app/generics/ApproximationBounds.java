/*
 * Holds an immutable pair of lower and upper bound values of any type. component1 and component2
 * return the same values as the getters, so the pair can be destructured Kotlin-style. equals,
 * hashCode and toString are all built from both fields, and either field may be null.
 */
package app.generics;

import kotlin.jvm.internal.Intrinsics;

public final class ApproximationBounds<T> {

    private final T lower;

    private final T upper;

    public ApproximationBounds(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public final T getLowerBound() {
        return this.lower;
    }

    public final T getUpperBound() {
        return this.upper;
    }

    public final T component1() {
        return getLowerBound();
    }

    public final T component2() {
        return getUpperBound();
    }

    @Override
    public String toString() {
        return "ApproximationBounds(lower=" + this.lower + ", upper=" + this.upper + ")";
    }

    @Override
    public int hashCode() {
        T t = this.lower;
        // A null bound counts as hash 0. For example, a lower hash of 2 and an upper hash of 5
        // give 2 * 31 + 5 = 67, so swapping the two bounds usually changes the result.
        int iHashCode = (t != null ? t.hashCode() : 0) * 31;
        T t2 = this.upper;
        return iHashCode + (t2 != null ? t2.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApproximationBounds)) {
            return false;
        }
        ApproximationBounds approximationBounds = (ApproximationBounds) other;
        if (!Intrinsics.areEqual(this.lower, approximationBounds.lower)) {
            return false;
        }
        return Intrinsics.areEqual(this.upper, approximationBounds.upper);
    }
}
