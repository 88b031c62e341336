/*
 * Declaration order sets the compareTo order: WARNING, then ERROR, then HIDDEN.
 */
package diagnostics;

public enum Severity {
    WARNING,
    ERROR,
    HIDDEN
}
