/*
 * Connects the restore status screen to IsBackupTaskRunningUseCase: stop() runs the use case, and
 * its Boolean, or false on error, goes to view.setProgressVisible. start() and onComplete() only
 * forward to the alert view's page and completion logging.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import app.executor.UseCase;
import app.backup.usecase.IsBackupTaskRunningUseCase;

public class RestoreStatusPresenterImpl implements RestoreStatusPresenter {
    private final RestoreStatusAlertView logger;
    private final IsBackupTaskRunningUseCase restoreStatusUseCase;
    private final RestoreStatusView view;

    public RestoreStatusPresenterImpl(
            RestoreStatusView view,
            RestoreStatusAlertView logger,
            IsBackupTaskRunningUseCase restoreStatusUseCase
    ) {
        this.view = view;
        this.logger = logger;
        this.restoreStatusUseCase = restoreStatusUseCase;
    }

    private UseCase.Callback<Boolean> createStatusCallback() {
        return new UseCase.Callback<Boolean>() {
            @Override
            public void onError(Throwable error) {
                view.setProgressVisible(false);
            }

            // The result arrives through onResult, so completion has nothing left to do.
            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(Boolean result) {
                view.setProgressVisible(result);
            }
        };
    }

    @Override
    public void onComplete() {
        logger.showAlert();
    }

    @Override
    public void stop() {
        // Passes null as the second argument, so the use case runs without parameters.
        restoreStatusUseCase.execute(createStatusCallback(), null);
    }

    @Override
    public void start() {
        logger.sendPageLog();
    }
}
