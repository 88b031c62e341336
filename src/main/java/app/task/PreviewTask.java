package app.task;

import app.backup.BackupManager;
import app.executor.UseCaseRunner;
import task.KeyFetchTask;

/**
 * The KeyFetchTask of the vCard restore offer (RestoreVcfPresenterImpl) under the name that ComponentFactory.getPreviewLoader
 * builds it by.
 */
public class PreviewTask extends KeyFetchTask {

    public PreviewTask(UseCaseRunner useCaseRunner, BackupManager.ManagerFactory managerFactory) {
        super(useCaseRunner, managerFactory);
    }
}
