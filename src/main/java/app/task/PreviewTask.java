package app.task;

import app.backup.BackupManager;
import app.executor.UseCaseRunner;

/**
 * Built by ComponentFactory with a runner and a backup manager factory; nothing in the app runs
 * it, so it holds them only.
 */
public class PreviewTask {

    private final UseCaseRunner useCaseRunner;
    private final BackupManager.ManagerFactory managerFactory;

    public PreviewTask(UseCaseRunner useCaseRunner, BackupManager.ManagerFactory managerFactory) {
        this.useCaseRunner = useCaseRunner;
        this.managerFactory = managerFactory;
    }
}
