/*
 * Screen operations LoginPresenter calls: progress and loading-text toggles, four error dialogs,
 * and completion after a successful sync.
 */
package jp.co.weltalin.android.ybackup.setup.login;

import app.core.PresenterView;

interface LoginView  extends PresenterView<LoginPresenter> {
    void onLoginComplete();

    void showAccountError(String s);

    void showLoadingText();

    void hideProgress();

    void hideLoadingText();

    void showProgress();

    void showMaintenanceError();

    void showGenericError();

    void showNetworkError(String s);

}
