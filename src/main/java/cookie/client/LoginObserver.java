package cookie.client;

import app.cookie.InitSyncLauncher;
import app.cookie.LoginObserverSource;
import app.cookie.ResumeSyncLauncher;
import app.cookie.RetrySyncLauncher;

/**
 * Starts the first A-Cookie sync and, when an activity resumes after the user logged in or out,
 * a resume sync.
 */
public final class LoginObserver implements LoginObserverSource {

    private final LoginTokenProvider loginTokenProvider = new LoginTokenProvider();
    private ResumeSyncLauncher resumeSync;
    private boolean loggedOut;

    /**
     * Runs the init sync at once; the retry sync has no trigger here.
     */
    public void observe(InitSyncLauncher initSync, RetrySyncLauncher retrySync, ResumeSyncLauncher resumeSync) {
        this.resumeSync = resumeSync;
        this.loggedOut = loginTokenProvider.isLoggedOut(resumeSync.context);
        initSync.invoke();
    }

    public void onResume() {
        if (resumeSync == null) {
            return;
        }
        boolean nowLoggedOut = loginTokenProvider.isLoggedOut(resumeSync.context);
        if (nowLoggedOut != loggedOut) {
            loggedOut = nowLoggedOut;
            resumeSync.invoke();
        }
    }
}
