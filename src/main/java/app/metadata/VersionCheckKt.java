/*
 * Compares a binary version against 1.4: major 1 needs a minor of at least 4, and any major above
 * 1 passes, so 2.0 is compatible.
 */
package app.metadata;

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion;

public final class VersionCheckKt {

    public static final boolean isAtLeastOneDotFour(BinaryVersion version) {
        return version.getMajor() == 1 && version.getMinor() >= 4 || version.getMajor() > 1;
    }

    public static final boolean isCompatible(BinaryVersion version) {
        return isAtLeastOneDotFour(version);
    }
}
