package app.dialog3;

import app.logging.MobileDialogLogger;
import app.view.DialogView;
import app.view.ErrorView;
import app.view.LoadingView;
import app.view.MainView;
import app.view.SelectionView;

/**
 * Implements MainView by forwarding each method to exactly one call on one of four views; each
 * track method is named for the tutorial event it logs. sendPageLog, setRefreshing, setButtonsEnabled, setDialogVisible
 * and showSelection throw UnsupportedOperationException and must not be called on this class.
 */
public class DialogEventHandler implements MainView {

    private final DialogView dialogView;
    private final ErrorView errorView;
    private final LoadingView loadingView;
    private final SelectionView selectionView;

    public DialogEventHandler(ErrorView errorView1, DialogView dialogView1, LoadingView loadingView1, SelectionView selectionView1) {
        this.errorView = errorView1;
        this.dialogView = dialogView1;
        this.loadingView = loadingView1;
        this.selectionView = selectionView1;
    }

    @Override // app.view.MainView
    public void trackMediaBothDenied() {
        // The four error-view button states are spread out as follows: trackMediaBothDenied gives (false,
        // false), trackStorageOnlyPermitted (true, false), trackContactsOnlyPermitted (false, true) and trackMediaBothPermitted (true, true).
        errorView.setButtonsEnabled(false, false);
    }

    @Override // app.view.MainView
    public void trackStorageOnlyPermitted() {
        errorView.setButtonsEnabled(true, false);
    }

    @Override // app.view.MainView
    public void showLoading() {
        loadingView.showLoading();
    }

    @Override // app.view.MainView
    public void trackGoWifiSettings() {
        // The selection choices map as follows: trackGoWifiSettings gives SETTINGS, trackStartBackup gives OK and
        // trackWifiSettingsClosed gives CANCEL.
        selectionView.showSelection(MobileDialogLogger.DialogChoice.SETTINGS);
    }

    @Override // app.view.MainView
    public void showError() {
        errorView.showError();
    }

    @Override // app.view.MainView
    public void trackChoseBatteryOptimized() {
        // trackChoseBatteryOptimized turns refreshing off; trackChoseNotBatteryOptimized turns it on.
        loadingView.setRefreshing(false);
    }

    @Override // app.view.MainView
    public void sendPageLog() {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void trackCompleteScreen() {
        // Page logs are split by view: trackCompleteScreen goes to selection, trackNotificationScreen to dialog,
        // trackAttentionScreen to loading and trackMediaPermissionScreen to error.
        selectionView.sendPageLog();
    }

    @Override // app.view.MainView
    public void trackContactsOnlyPermitted() {
        errorView.setButtonsEnabled(false, true);
    }

    @Override // app.view.MainView
    public void trackMediaBothPermitted() {
        errorView.setButtonsEnabled(true, true);
    }

    @Override // app.view.MainView
    public void trackNotificationsPermitted() {
        // trackNotificationsPermitted shows the dialog and trackNotificationsDenied hides it.
        dialogView.setDialogVisible(true);
    }

    @Override // app.view.MainView
    public void trackStartBackup() {
        selectionView.showSelection(MobileDialogLogger.DialogChoice.OK);
    }

    @Override // app.view.MainView
    public void trackNotificationScreen() {
        dialogView.sendPageLog();
    }

    @Override // app.view.MainView
    public void setRefreshing(boolean refreshing) {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void trackWifiSettingsClosed() {
        selectionView.showSelection(MobileDialogLogger.DialogChoice.CANCEL);
    }

    @Override // app.view.MainView
    public void trackAttentionScreen() {
        loadingView.sendPageLog();
    }

    @Override // app.view.MainView
    public void showDialog() {
        dialogView.showDialog();
    }

    @Override // app.view.MainView
    public void setButtonsEnabled(boolean enabled, boolean enabled2) {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void hideDialog() {
        dialogView.hideDialog();
    }

    @Override // app.view.MainView
    public void trackMediaPermissionScreen() {
        errorView.sendPageLog();
    }

    @Override // app.view.MainView
    public void trackChoseNotBatteryOptimized() {
        loadingView.setRefreshing(true);
    }

    @Override // app.view.MainView
    public void setDialogVisible(boolean visible) {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void trackNotificationsDenied() {
        dialogView.setDialogVisible(false);
    }

    @Override // app.view.MainView
    public void showSelection(MobileDialogLogger.DialogChoice choice) {
        throw new UnsupportedOperationException("do not use this.");
    }
}
