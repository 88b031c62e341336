/*
 * Logging side of the status view, covering notification taps and deletes as well as one view
 * event per reported status.
 */
package backup.notification;

import app.core.BaseListener;
import app.paging.PageWindow;

public interface ScreenLogListener extends BaseListener {

    void logTap(String uri);

    void logDelete(String uri);

    void logFinish(PageWindow windows);

    void logQuotaShortage();

    void logNoTarget();

    void logQuotaOverFree();

    void logQuotaOverPurchased();

    void logNoPermission();

    void logNonActive();

    void logInfinityCap();

    void logStoragePartiallyGranted();
}
