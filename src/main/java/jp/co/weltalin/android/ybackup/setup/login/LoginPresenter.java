/*
 * Drives the login sequence behind LoginView. startLogin shows progress and runs a check that
 * yields a BoxUserState. An agreed non-service user first runs BoxInfoTask and then repeats the
 * check. Any other user has the unlimited flag stored in GlobalConfig and goes to SyncTask, whose
 * result calls onLoginComplete. Failures hide the progress and pick one of the view's error
 * dialogs, and reportLogout clears state and unregisters report notifications.
 */
package jp.co.weltalin.android.ybackup.setup.login;

import app.backup.settings.AutoBackupSettings;
import app.backup.task.BoxInfoTask;
import app.backup2.GlobalConfig;
import app.core.BasePresenter;
import app.executor.UseCase;
import app.model2.BoxUserState;
import app.sync.ClearStateUseCase;
import app.sync.SyncTask;
import app.usecase.UnregisterAllReportNotificationsUseCase;

import error.ErrorTagProvider;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;
import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;

import app.box.BoxRegistrationChecker;

public class LoginPresenter implements BasePresenter {
    private LoginView view;
    private LoginCallback navigator;
    /**
     * Collaborators arrive only through the constructor, and field names differ from their types:
     * fetchTask is the SyncTask, executor the BoxInfoTask, and dataRunner the ClearStateUseCase.
     */
    private BoxRegistrationChecker loginRunner;
    private SyncTask fetchTask;
    private UnregisterAllReportNotificationsUseCase reportScheduler;
    private AutoBackupSettings settings;
    private BoxInfoTask executor;
    private ClearStateUseCase dataRunner;

    public LoginPresenter(
            LoginView view,
            LoginCallback navigator,
            BoxRegistrationChecker loginRunner,
            SyncTask fetchTask,
            UnregisterAllReportNotificationsUseCase reportScheduler,
            AutoBackupSettings settings,
            BoxInfoTask executor,
            ClearStateUseCase dataRunner) {
        this.view = view;
        this.navigator = navigator;
        this.loginRunner = loginRunner;
        this.fetchTask = fetchTask;
        this.reportScheduler = reportScheduler;
        this.settings = settings;
        this.executor = executor;
        this.dataRunner = dataRunner;
    }

    /**
     * Only vcf, image and video are checked. Each type settings reports as not allowed is turned
     * off, while allowed types keep their current state.
     */
    public void disableAutoBackupTypes() {
        disableSetting("vcf");
        disableSetting("image");
        disableSetting("video");
    }

    private void disableSetting(String type) {
        if (!settings.isTypeAllowed(type)) {
            settings.setTypeEnabled(type, false);
        }
    }

    /**
     * Progress and loading text go up before the check runs with Boolean.TRUE, and each error
     * callback below hides them again.
     */
    public void startLogin() {
        view.showProgress();
        view.showLoadingText();

        loginRunner.execute(
                createLoginResultCallback(),
                Boolean.TRUE);
    }

    /**
     * Runs the state clearing and unregisters report notifications for BackupReportReceiver; the
     * outcomes of both are ignored.
     */
    public void reportLogout () {
        dataRunner.execute(
                createNoOpCallback(),
                null);
        reportScheduler.execute(
                new UseCase.Callback<Void>() {
                    @Override
                    public void onResult(Void aVoid) {


                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                },
                new UnregisterAllReportNotificationsUseCase.Param(BackupReportReceiver.class));
    }

    private UseCase.Callback<BoxUserState> createLoginResultCallback() {
        return new UseCase.Callback<BoxUserState>() {
            @Override
            public void onResult(BoxUserState boxUserState) {
                // An agreed non-service user goes through BoxInfoTask first, then reruns the check
                // with a new callback of this kind, so the second result is branched the same way.
                if (boxUserState.isAgreedNonServiceUser()) {
                    runFollowUpTask();
                } else {
                    GlobalConfig globalConfig = GlobalConfig.peekInstance();
                    globalConfig.setUnlimitedUser(boxUserState.isUnlimited());

                    handleLoginResult(boxUserState);
                }
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                view.hideLoadingText();

                // For example, a BoxInfoException with code 2000 gives the network-error dialog
                // and 5001 the maintenance dialog; anything else gives the account-error dialog.
                // The tag comes from e's cause, so a BoxInfoException that wraps no
                // ErrorTagProvider shows "UNKNOWN".
                String id = extractErrorMessage(e);

                if (isInvalidIdError(e)) {
                    view.showNetworkError(id);
                } else if (isMaintenanceError(e)) {
                    view.showMaintenanceError();
                } else {
                    view.showAccountError(id);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }


    private UseCase.Callback<Void> createNoOpCallback() {
        return new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void aVoid) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Used after BoxInfoTask: success reruns the check, and failure shows the generic error.
     */
    private UseCase.Callback<Void> createPrepareCallback() {
        return new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                loginRunner.execute(
                        createLoginResultCallback(),
                        Boolean.TRUE);
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                view.hideLoadingText();
                view.showGenericError();
            }

            @Override
            public void onComplete() {

            }
        };
    }


    /**
     * onComplete hides the progress after a result; onError hides it itself.
     */
    private UseCase.Callback<Void> createLoginCallback() {
        return new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                view.onLoginComplete();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                view.hideLoadingText();
                view.showGenericError();
            }

            @Override
            public void onComplete() {
                view.hideProgress();
                view.hideLoadingText();

            }
        };
    }

    private void runFollowUpTask() {
        executor.execute(
                createPrepareCallback(),
                null);
    }

    /**
     * Starts the sync with the user state and also starts the state clearing, whose outcome is
     * ignored and does not gate onLoginComplete.
     */
    private void handleLoginResult(BoxUserState userState) {
        fetchTask.execute(
                createLoginCallback(),
                userState);

        dataRunner.execute(
                createNoOpCallback(),
                null);
    }
    /**
     * Only the cause is inspected. An ErrorTagProvider wrapped in another exception yields its
     * error tag; one passed directly yields "UNKNOWN".
     */
    private String extractErrorMessage(Throwable throwable) {
        Throwable cause = throwable.getCause();

        return cause instanceof ErrorTagProvider
                ? ((ErrorTagProvider)cause).getErrorTag()
                : "UNKNOWN";
    }

    /**
     * Codes 5001 and 2000 match only on a BoxInfoException itself, never on one found as a cause.
     */
    private boolean isMaintenanceError(Throwable throwable) {
        return throwable instanceof BoxInfoException && ((BoxInfoException)throwable).getCode() == 5001;
    }

    private boolean isInvalidIdError(Throwable throwable) {
        return throwable instanceof BoxInfoException && ((BoxInfoException)throwable).getCode() == 2000;
    }


}
