/*
 * Exposes three int constants by name; the class holds no logic.
 */
package app.resources2;

public final class DimenIds {
    public static final int firstDimen = 2131165356;

    public static final int secondDimen = 2131165358;

    public static final int thirdDimen = 2131165360;
}
