package diagnostics;

import kotlin.jvm.internal.Intrinsics;

/**
 * Findings sort by Severity declaration order: WARNING, then ERROR, then HIDDEN.
 */
public abstract class Finding implements Comparable<Finding> {
    public abstract Severity getSeverity();

    public abstract boolean isResolved();

    @Override
    public int compareTo(Finding other) {
        Intrinsics.checkNotNullParameter(other, "other");
        int compareTo = getSeverity().compareTo(other.getSeverity());
        // With equal severity, an unresolved finding sorts after a resolved one
        return compareTo != 0 ? compareTo : Boolean.compare(other.isResolved(), isResolved());
    }
}
