/*
 * Builds analytics parameter maps. Status maps hold act and stat, and screen maps fix screen to
 * "notification" and element to "weekly_status", adding act and an extra of "content=" plus the
 * URI.
 */
package backup.notification;

import app.analytics.LogListUtils;

import java.util.HashMap;
import java.util.Map;

class LogParams extends LogListUtils {
    public static Map<String, Object> buildStatusParams(String act, String statStm) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("act", act);
        params.put("stat", statStm);
        return params;
    }

    public static Map<String, Object> buildScreenParams(String act, String uri) {
        Map<String, Object> params = new HashMap<>();
        params.put("screen", "notification");
        params.put("element", "weekly_status");
        params.put("act", act);
        params.put("extra", "content=" + uri);
        return params;
    }
}
