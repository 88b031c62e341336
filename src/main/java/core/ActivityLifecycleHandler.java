package core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by BackupApplication.onCreate. Counts the app's activities between onStart and
 * onStop, so the app counts as in the foreground while at least one of them is started.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Written and read on the main thread, where Android calls these callbacks.
     */
    private static int startedActivityCount = 0;

    /**
     * True while at least one activity of the app is started (visible).
     */
    public static boolean isForeground() {
        return startedActivityCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop always follows its own start, so the count does not go below zero.
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
