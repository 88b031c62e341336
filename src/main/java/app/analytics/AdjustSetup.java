/*
 * Starts the Adjust SDK with a fixed app token in the production environment, then hooks the
 * application's activities so Adjust hears of each resume and pause. init is the single entry
 * point. The nested callback class keeps no state and acts only on resume and pause, leaving every
 * other lifecycle stage empty.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class AdjustSetup {

    /**
     * Each call registers one more callback object, so calling it twice would forward every resume
     * and pause twice.
     */
    public static void init(Context context, Application app) {
        AdjustConfig config = new AdjustConfig(context,
                "YOUR_ADJUST_APP_TOKEN",
                "production");
        // Placeholder values; set the app's Adjust secret id and info here.
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        // The SDK is configured before the callbacks exist, so no forwarded resume or pause
        // reaches it unconfigured.
        Adjust.onCreate(config);
        // Only lifecycle events after this point are seen; an activity already resumed when init
        // runs is first reported at its next pause.
        app.registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());
    }

    /**
     * With several activities, switching screens yields a pause from the old one followed by a
     * resume from the new one.
     */
    private static final class AdjustActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPostDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPostPaused(Activity activity) {
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
        }

        @Override
        public void onActivityPostSaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityPostStarted(Activity activity) {
        }

        @Override
        public void onActivityPostStopped(Activity activity) {
        }

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
        }

        @Override
        public void onActivityPreResumed(Activity activity) {
        }

        @Override
        public void onActivityPreSaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityPreStarted(Activity activity) {
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
