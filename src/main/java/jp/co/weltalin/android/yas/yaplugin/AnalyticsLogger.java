package jp.co.weltalin.android.yas.yaplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity callbacks YAContentProvider registers: the first resumed activity ends the app
 * launch timing, and every resumed activity is offered as a screen view.
 */
class AnalyticsLogger implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        AppLaunchTracker.dispatchAutoLogging(System.currentTimeMillis(), activity.getApplication());
        Intent intent = activity.getIntent();
        ScreenViewTracker.notifyScreenView(activity.getClass().getName(), intent != null ? intent.getData() : null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
