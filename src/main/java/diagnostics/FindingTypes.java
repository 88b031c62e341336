package diagnostics;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;

public final class FindingTypes {

    /**
     * The anonymous subclass records the ResolvedFinding type argument in its generic interface.
     */
    private static final CallableDescriptor.UserDataKey<ResolvedFinding> resolvedFindingKey = new CallableDescriptor.UserDataKey<ResolvedFinding>() {};

    public static final CallableDescriptor.UserDataKey<ResolvedFinding> getResolvedFindingKey() {
        return resolvedFindingKey;
    }
}
