/*
 * View contract that shows a selection for a given MobileDialogLogger.DialogChoice.
 */
package app.view;

import app.core.BaseListener;
import app.logging.MobileDialogLogger;

public interface SelectionView extends BaseListener {
    void showSelection(MobileDialogLogger.DialogChoice dialogChoice);
}
