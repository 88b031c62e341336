/*
 * Holds a single compile-time integer resource id constant.
 */
package app.res;

public final class ResourceIds {
    public static final int labelResId = 2131297263;
}
