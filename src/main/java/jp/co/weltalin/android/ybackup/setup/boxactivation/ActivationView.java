/*
 * Screen operations ActivationPresenter drives: the loading indicator, confirm and error dialogs,
 * moving to account screens and finishing. BoxActivationActivity implements it and is passed as
 * both view and log listener.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import app.core.PresenterView;

interface ActivationView extends PresenterView<ActivationPresenter> {

    void closeActivity();

    void showLoading();

    void hideLoading();

    void showActivateConfirm(String yid, String nickname);

    void showInvalidYidError();

    void showLockedError();

    void showTimeoutError();

    void showNetworkFormatError(String type);

    void showUnknownFormatError(String s);

    void showUnknownError();

    void openAccountAction();

    void openTokenAccountAction();

    void broadcastSetupComplete();

    void finishWithResult();
}
