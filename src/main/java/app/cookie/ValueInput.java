/*
 * Immutable holder for a single string value that may be null.
 */
package app.cookie;

public final class ValueInput {
    public final String value;

    public ValueInput(String value) {
        this.value = value;
    }
}
