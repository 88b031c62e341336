/*
 * Drives backup status reporting. observeEvents runs the status use case only for a logged-in user
 * whose feature flags are initialized and who is a box user. It passes the stored date and a
 * callback that dispatches on the PageWindow's startIndex. Codes 6 and 1 only log, while codes 2,
 * 3, 4, 5, 7, 8 and 9 first show a notification and then log the matching screen action. Any other
 * code, errors and completion are ignored. onTap and onDelete forward notification interactions to
 * the log listener.
 */
package backup.notification;

import app.backup.settings.LoginManager;
import app.backup2.GlobalConfig;
import app.core.BasePresenter;
import app.executor.UseCase;
import app.paging.PageWindow;
import app.status.BackupStatusUseCase;

import java.util.Date;

public class BackupStatusPresenter implements BasePresenter {

    private NotificationListener notificationListener;
    private ScreenLogListener logListener;
    private BackupStatusUseCase eventSource;
    private Date date;
    private LoginManager settings;
    private GlobalConfig featureFlags;

    public BackupStatusPresenter(
            NotificationListener notificationListener,
            ScreenLogListener logListener,
            BackupStatusUseCase eventSource,
            Date date,
            LoginManager settings,
            GlobalConfig featureFlags
    ) {
        this.notificationListener = notificationListener;
        this.logListener = logListener;
        this.eventSource = eventSource;
        this.date = date;
        this.settings = settings;
        this.featureFlags = featureFlags;
    }

    public void onDelete(String uri) {
        logListener.logDelete(uri);
    }

    public void onTap(String uri) {
        logListener.logTap(uri);
    }

    /**
     * Each guard returns silently, so a user who fails any check gets neither notifications nor
     * logs from this call.
     */
    public void observeEvents() {
        if(!settings.isLoggedIn()) return;

        if(!featureFlags.isInitialized()) return;
        if(!featureFlags.isBoxUser()) return;

        eventSource.execute(new UseCase.Callback<PageWindow>() {
            @Override
            public void onResult(PageWindow windows) {
                // Dispatch on the reported status type
                int type = windows.startIndex();
                if (type == 6) {
                    logListener.logInfinityCap();
                    return;
                }
                if (type == 1) {
                    logListener.logFinish(windows);
                    return;
                }

                // The notification is posted before the view is logged. Both calls receive the
                // same status, so the shown notification and the logged key stay paired.
                if (type == 3) {
                    notificationListener.notifyQuotaShortage(windows);
                    logListener.logQuotaShortage();
                    return;
                }

                if (type == 8) {
                    notificationListener.notifyQuotaOverPurchased();
                    logListener.logQuotaOverPurchased();
                    return;
                }

                if (type == 7) {
                    notificationListener.notifyQuotaOverFree();
                    logListener.logQuotaOverFree();
                    return;
                }

                if (type == 4) {
                    notificationListener.notifyNoPermission();
                    logListener.logNoPermission();
                    return;
                }

                if (type == 9) {
                    notificationListener.notifyStoragePartiallyGranted();
                    logListener.logStoragePartiallyGranted();
                    return;
                }

                if (type == 5) {
                    notificationListener.notifyNoTarget();
                    logListener.logNoTarget();
                    return;
                }

                if (type == 2) {
                    notificationListener.notifyNoBackup();
                    logListener.logNonActive();
                    return;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }, date);
    }
}
