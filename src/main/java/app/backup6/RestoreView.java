/*
 * Callbacks a restore screen reports: cancel, a selected row position, and finish.
 */
package app.backup6;

import app.core.BaseListener;

public interface RestoreView extends BaseListener {
    public void onCancel();
    public void onSelect(final int position);
    public void onFinish();
}
