/*
 * Thumbnail sizes whose label string is set on download requests.
 */
package app.backup.space;

public enum RectSize {
    RECT480("rect480"),
    RECT1280("rect1280");

    public final String label;

    RectSize(String label) {
        this.label = label;
    }
}
