package diagnostics;

import keys.Keys;

public final class FindingTypes {

    /**
     * The anonymous subclass records the ResolvedFinding type argument in its generic superclass.
     */
    private static final Keys.TypedKey<ResolvedFinding> resolvedFindingKey = new Keys.TypedKey<ResolvedFinding>() {};

    public static final Keys.TypedKey<ResolvedFinding> getResolvedFindingKey() {
        return resolvedFindingKey;
    }
}
