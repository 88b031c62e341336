package task;

import app.backup.BackupManager;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * Looks up the id of the contacts file in this device's backup folder. The result is null when
 * there is no backup folder, no folder for this device or no contacts file in it.
 */
public class KeyFetchTask extends UseCase<Void, String> {

    private final BackupManager.ManagerFactory managerFactory;

    public KeyFetchTask(UseCaseRunner useCaseRunner, BackupManager.ManagerFactory managerFactory) {
        super(useCaseRunner);
        this.managerFactory = managerFactory;
    }

    @Override
    protected void compute(Callback<String> callback, Void value) {
        try {
            String rootFolderId = managerFactory.findBackupFolderFromSession();
            if (rootFolderId == null) {
                callback.onResult(null);
                return;
            }
            BackupManager manager = managerFactory.createManager(rootFolderId);
            String deviceFolderId = manager.findDeviceFolderId();
            if (deviceFolderId == null) {
                callback.onResult(null);
                return;
            }
            callback.onResult(manager.getVcfFileId(deviceFolderId));
        } catch (BoxException | BoxInfoException e) {
            callback.onError(e);
        }
    }
}
