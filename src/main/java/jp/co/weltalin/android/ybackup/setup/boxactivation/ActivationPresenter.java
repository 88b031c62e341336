/*
 * Runs the box activation flow for one screen: fetch the signed-in account, show a confirmation,
 * then on confirm chain three asynchronous use cases, each started from the previous one's
 * onResult. Every step reports only through the view and the log listener, so the presenter keeps
 * no state beyond its collaborators. Failures of the activation and check calls are classified by
 * the exception's cause. The loading indicator is hidden before any of those errors is shown.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import app.api.ErrorCode;
import app.backup.task.BoxInfoTask;
import app.core.BasePresenter;
import app.executor.UseCase;
import app.model2.BoxUserState;
import app.model2.YUserAccount;
import app.box.BoxRegistrationChecker;
import app.sync.SyncTask;
import app.usecase.GetYidUseCase;

import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;

public class ActivationPresenter implements BasePresenter {

    private ActivationView view;

    private ActivationLogListener logListener;

    private BoxInfoTask activator;

    private BoxRegistrationChecker boxChecker;

    private SyncTask boxRegistrar;

    private GetYidUseCase tokenFetcher;

    public ActivationPresenter(
        ActivationView view,
        ActivationLogListener logListener,
        BoxInfoTask boxActivator,
        BoxRegistrationChecker boxChecker,
        SyncTask boxRegistrar,
        GetYidUseCase tokenFetcher) {
        this.view = view;
        this.logListener = logListener;
        this.activator = boxActivator;
        this.boxChecker = boxChecker;
        this.boxRegistrar = boxRegistrar;
        this.tokenFetcher = tokenFetcher;
    }

    /**
     * Entry point called once from the activity's initContent; it sends the page log, then
     * requests the account.
     */
    public void start() {
        logListener.sendPageLog();

        //
        // get YID
        //
        fetchToken();
    }

    /**
     * Reached from the confirm dialog's positive button. Loading stays visible across all three
     * chained calls and is hidden only on an error or when registration completes.
     */
    public void startActivation() {
        logListener.logRegisterTapped();
        view.showLoading();

        activator.execute(new UseCase.Callback<Void>() {
            @Override
            public void onError(Throwable t) {
                view.hideLoading();

                // Only the cause is inspected: a Throwable with no cause, or a cause of any other
                // type, falls through to the generic error with the fixed tag "UNEXPECTED".
                Throwable cause = t.getCause();
                if (cause instanceof YConnectException) {
                    handleConnectException((YConnectException) cause);
                }
                else if (cause instanceof BoxException) {
                    handleBoxException((BoxException) cause);
                }
                else {
                    view.showUnknownFormatError("UNEXPECTED");
                }
            }

            @Override
            public void onComplete() {
                // NOP
            }

            @Override
            public void onResult(Void v) {
                verifyBoxRegistration();
            }
        }, null);
    }

    /**
     * Public because the activity calls it again whenever an error dialog is closed without
     * choosing another account; on success this reopens the confirm dialog.
     */
    public void fetchToken() {
        tokenFetcher.execute(createTokenCallback(), false);
    }

    private void verifyBoxRegistration() {
        // Its BoxUserState result is handed straight to registerBox, and errors are classified the
        // same way as in startActivation.
        boxChecker.execute(new UseCase.Callback<BoxUserState>() {
            @Override
            public void onError(Throwable t) {
                view.hideLoading();

                Throwable cause = t.getCause();
                if (cause instanceof YConnectException) {
                    handleConnectException((YConnectException) cause);
                }
                else if (cause instanceof BoxException) {
                    handleBoxException((BoxException) cause);
                }
                else {
                    view.showUnknownFormatError("UNEXPECTED");
                }
            }

            @Override
            public void onComplete() {
                // NOP
            }

            @Override
            public void onResult(BoxUserState boxUserState) {
                registerBox(boxUserState);
            }
        }, true);
    }

    private void registerBox(BoxUserState userState) {
        // Any failure here shows the plain unknown error without inspecting the cause. Success is
        // split: onResult finishes the screen, while onComplete broadcasts the reset action and
        // hides loading.
        boxRegistrar.execute(new UseCase.Callback<Void>() {
            @Override
            public void onError(Throwable t) {
                view.hideLoading();
                view.showUnknownError();
            }

            @Override
            public void onComplete() {
                view.broadcastSetupComplete();
                view.hideLoading();
            }

            @Override
            public void onResult(Void v) {
                view.finishWithResult();
            }
        }, userState);
    }

    /**
     * Maps the error key to a dialog. Comparisons put the constant first, so a null key reaches
     * the final branch and shows the unknown error with the exception's tag. A "TOKEN" key shows
     * no dialog and opens the account refresh screen.
     */
    private void handleBoxException(BoxException ex) {
        String errorKey = ex.getErrorKey();
        if (ErrorCode.INVALID_USER.code.equals(errorKey)) {
            view.showInvalidYidError();
        }
        else if (ErrorCode.SUSPEND_USER.code.equals(errorKey)) {
            view.showLockedError();
        }
        else if ("NETWORK".equals(errorKey)) {
            view.showNetworkFormatError(ex.getErrorTag());
        }
        else if ("TIMEOUT".equals(errorKey)) {
            view.showTimeoutError();
        }
        else if ("TOKEN".equals(errorKey)) {
            view.openTokenAccountAction();
        }
        else {
            view.showUnknownFormatError(ex.getErrorTag());
        }
    }

    /**
     * A connection failure that needs a new login goes to the refresh screen; otherwise the tagged
     * unknown error is shown.
     */
    private void handleConnectException(YConnectException ex) {
        if (ex.isReLoginRequired()) {
            view.openTokenAccountAction();
        }
        else {
            view.showUnknownFormatError(ex.getErrorTag());
        }
    }

    public void onRegisterAccount() {
        logListener.logOtherIdTapped();
        view.openAccountAction();
    }

    public void onCancel() {
        logListener.logCancelTapped();
        view.closeActivity();
    }

    public void onGuidelineLink() {
        logListener.logGuidelineTapped();
    }

    private void showConfirmFor(YUserAccount account) {
        // The view log is sent every time the confirm dialog is shown, including after a retry.
        logListener.sendActivationLogs();

        view.showActivateConfirm(account.getYid(), account.getNickname());
    }

    private UseCase.Callback<YUserAccount> createTokenCallback() {
        return new UseCase.Callback<YUserAccount>() {
            @Override
            public void onError(Throwable t) {
                view.showUnknownError();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(YUserAccount userAccount) {
                showConfirmFor(userAccount);
            }
        };
    }

}
