/*
 * Exposes three int constants by name; the class holds no logic.
 */
package app.resources2;

public final class IconIds {
    public static final int firstIcon = 2130903090;

    public static final int secondIcon = 2130903621;

    public static final int thirdIcon = 2130903830;
}
