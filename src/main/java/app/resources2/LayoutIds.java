/*
 * Exposes two int constants by name; the class holds no logic.
 */
package app.resources2;

public final class LayoutIds {
    public static final int firstLayout = 2131034180;

    public static final int secondLayout = 2131034181;
}
