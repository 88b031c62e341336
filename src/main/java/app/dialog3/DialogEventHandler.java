package app.dialog3;

import app.logging.MobileDialogLogger;
import app.view.DialogView;
import app.view.ErrorView;
import app.view.LoadingView;
import app.view.MainView;
import app.view.SelectionView;

/**
 * Implements MainView by forwarding each method to exactly one call on one of four views. Go by
 * each body, not the method name. sendPageLog, setRefreshing, setButtonsEnabled, setDialogVisible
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
    public void clearList() {
        // The four error-view button states are spread out as follows: clearList gives (false,
        // false), closeScreen (true, false), showEmpty (false, true) and hideContent (true, true).
        errorView.setButtonsEnabled(false, false);
    }

    @Override // app.view.MainView
    public void closeScreen() {
        errorView.setButtonsEnabled(true, false);
    }

    @Override // app.view.MainView
    public void showLoading() {
        loadingView.showLoading();
    }

    @Override // app.view.MainView
    public void hideLoading() {
        // The selection choices map as follows: hideLoading gives SETTINGS, showHelp gives OK and
        // hideKeyboard gives CANCEL.
        selectionView.showSelection(MobileDialogLogger.DialogChoice.SETTINGS);
    }

    @Override // app.view.MainView
    public void showError() {
        errorView.showError();
    }

    @Override // app.view.MainView
    public void openSettings() {
        // openSettings turns refreshing off; showRetry turns it on.
        loadingView.setRefreshing(false);
    }

    @Override // app.view.MainView
    public void sendPageLog() {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void scrollToTop() {
        // Page logs are split by view: scrollToTop goes to selection, refreshList to dialog,
        // showContent to loading and showMessage to error.
        selectionView.sendPageLog();
    }

    @Override // app.view.MainView
    public void showEmpty() {
        errorView.setButtonsEnabled(false, true);
    }

    @Override // app.view.MainView
    public void hideContent() {
        errorView.setButtonsEnabled(true, true);
    }

    @Override // app.view.MainView
    public void updateTitle() {
        // updateTitle shows the dialog and showFooter hides it.
        dialogView.setDialogVisible(true);
    }

    @Override // app.view.MainView
    public void showHelp() {
        selectionView.showSelection(MobileDialogLogger.DialogChoice.OK);
    }

    @Override // app.view.MainView
    public void refreshList() {
        dialogView.sendPageLog();
    }

    @Override // app.view.MainView
    public void setRefreshing(boolean refreshing) {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void hideKeyboard() {
        selectionView.showSelection(MobileDialogLogger.DialogChoice.CANCEL);
    }

    @Override // app.view.MainView
    public void showContent() {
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
    public void showMessage() {
        errorView.sendPageLog();
    }

    @Override // app.view.MainView
    public void showRetry() {
        loadingView.setRefreshing(true);
    }

    @Override // app.view.MainView
    public void setDialogVisible(boolean visible) {
        throw new UnsupportedOperationException("do not use this.");
    }

    @Override // app.view.MainView
    public void showFooter() {
        dialogView.setDialogVisible(false);
    }

    @Override // app.view.MainView
    public void showSelection(MobileDialogLogger.DialogChoice choice) {
        throw new UnsupportedOperationException("do not use this.");
    }
}
