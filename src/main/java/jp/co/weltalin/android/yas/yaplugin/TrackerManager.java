/*
 * Lazily creates one TrackerManager and its AnalyticsConfig from the first Application passed in;
 * later Applications are ignored. getTracker delegates to that config and returns null if the
 * lookup throws.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.app.Application;

public class TrackerManager {
    private static TrackerManager instance = null;
    private static AnalyticsConfig registry = null;

    private TrackerManager() {}

    public static synchronized TrackerManager getInstance(Application application) {
        if (instance == null) {
            instance = new TrackerManager();
            registry = new AnalyticsConfig(application);
        }
        return instance;
    }

    public EventTracker getTracker(String trackingId) {
        EventTracker eventTracker = null;
        try {
            eventTracker = registry.getTracker(trackingId);
        } catch (Throwable t) {
            LogUtil.error("予期せぬシステムエラーによりLoggerが取得できませんでした。");
            LogUtil.logStackTrace(t);
        }

        return eventTracker;
    }
}
