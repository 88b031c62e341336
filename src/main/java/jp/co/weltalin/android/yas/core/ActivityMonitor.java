package jp.co.weltalin.android.yas.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the app; the app is in the foreground while at least one is
 * started.
 */
class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private int startedCount = 0;

    synchronized boolean isForeground() {
        return startedCount > 0;
    }

    /**
     * The first started activity brings the app to the foreground; the repeating flush, which ends
     * in the background, starts again then.
     */
    @Override
    public synchronized void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            YasLogger.getInstance().close();
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
