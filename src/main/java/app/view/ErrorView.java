/*
 * View contract that shows an error and enables the primary and secondary buttons independently.
 */
package app.view;

import app.core.BaseListener;

public interface ErrorView extends BaseListener {
    void showError();
    void setButtonsEnabled(boolean hasPrimaryButton, boolean hasSecondaryButton);
}
