/*
 * Reports the outcome of a sync to the analytics tracker. A failure logs an "ntf_other" event
 * whose params carry the error code and message. A completion logs an "ntf_service_info" event
 * with the plain view params from ServiceInfoLogs.
 */
package jp.co.weltalin.android.ybackup.serviceinfo;

import app.analytics.AnalyticsLogger;
import app.notice.SyncCallback;
import app.notification.UpdateTokensEventParams;

public class ActionNotificationLogger implements SyncCallback {

    private final AnalyticsLogger tracker;

    public ActionNotificationLogger(AnalyticsLogger tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onSyncError(int code, String message) {
        String eventCode = "ntf_other";
        // A null message is passed as an empty string, so buildParams never receives null. The
        // code goes as its decimal text, so 503 becomes "503".
        tracker.logEventWithData(eventCode, UpdateTokensEventParams.buildParams("view", String.valueOf(code), message == null ? "" : message));
    }

    @Override
    public void onSyncCompleted() {
        String eventCode = "ntf_service_info";
        tracker.logEventWithData(eventCode, ServiceInfoLogs.buildViewLog());
    }

    @Override
    public void sendPageLog() { }
}
