/*
 * Always reports resolved, so among equal severities compareTo sorts it ahead of unresolved
 * findings.
 */
package diagnostics;

public abstract class ResolvedFinding extends Finding {
    @Override // diagnostics.Finding
    public boolean isResolved() {
        return true;
    }
}
