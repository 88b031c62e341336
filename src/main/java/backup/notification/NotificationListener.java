/*
 * Notification side of the status view: one method per status that BackupStatusPresenter can
 * report to the user.
 */
package backup.notification;

import app.core.PresenterView;
import app.paging.PageWindow;

public interface NotificationListener extends PresenterView<BackupStatusPresenter> {

    void notifyQuotaShortage(PageWindow windows);

    void notifyNoTarget();

    void notifyQuotaOverFree();

    void notifyQuotaOverPurchased();

    void notifyNoPermission();

    void notifyNoBackup();

    void notifyStoragePartiallyGranted();
}
