package app.variant;

/**
 * The feature variant this build ships with. The what's-new screen shows the next button in the
 * standard variant and the close button with the backup target choice in the multi-select one.
 */
public final class FeatureVariant {

    public static final int STANDARD = 0;
    public static final int MULTI_SELECT = 1;

    /** This build's variant. */
    private static final int CURRENT = STANDARD;

    private FeatureVariant() {
    }

    public static boolean isStandard() {
        return CURRENT == STANDARD;
    }

    public static boolean isMultiSelect() {
        return CURRENT == MULTI_SELECT;
    }
}
