/*
 * View contract for showing, hiding and toggling a dialog, on top of BaseListener.
 */
package app.view;

import app.core.BaseListener;

public interface DialogView extends BaseListener {
    void showDialog();
    void hideDialog();
    void setDialogVisible(boolean isCaptionContent);
}
