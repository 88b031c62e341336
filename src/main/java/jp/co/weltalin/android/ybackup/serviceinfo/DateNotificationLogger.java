/*
 * Logs a tap on a service info notification as an "ntf_service_info" event whose params include
 * the article date, formatted the same way the service info screen formats its rows.
 */
package jp.co.weltalin.android.ybackup.serviceinfo;

import app.analytics.AnalyticsLogger;
import app.core.BaseListener;
import app.service.ServiceInfoLoader;

import java.util.Date;

public class DateNotificationLogger implements BaseListener {

    private final AnalyticsLogger tracker;

    public DateNotificationLogger(AnalyticsLogger tracker) {
        this.tracker = tracker;
    }


    public void logNotification(long articleTimestamp) {
        // The millisecond timestamp is wrapped in a Date so it can go through
        // ServiceInfoLoader.formatDate. If that returns null or an empty string, buildTapLog
        // leaves out the date key.
        String date = ServiceInfoLoader.formatDate(new Date(articleTimestamp));
        String eventCode = "ntf_service_info";
        tracker.logEventWithData(eventCode, ServiceInfoLogs.buildTapLog(date));
    }

    @Override
    public void sendPageLog() { }
}
