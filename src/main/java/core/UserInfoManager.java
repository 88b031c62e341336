package core;

import app.executor.UseCase;
import app.usecase.RegisterReportNotificationUseCase;

import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;

/**
 * Made by MainActivity with the use case from ComponentFactory.createUploadSummaryUseCase and
 * updated once the screen is set up: update registers the next monthly report alarm for
 * BackupReportReceiver. The use case checks login and the report setting itself; its result and
 * errors are dropped.
 */
public class UserInfoManager {

    private final RegisterReportNotificationUseCase useCase;

    public UserInfoManager(RegisterReportNotificationUseCase useCase) {
        this.useCase = useCase;
    }

    public void update() {
        useCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void result) {}

            @Override
            public void onError(Throwable error) {}

            @Override
            public void onComplete() {}
        }, new RegisterReportNotificationUseCase.Param(BackupReportReceiver.class));
    }
}
