/*
 * Records analytics for the backup status screen: one AnalyticsLogger, built from the application
 * context and the BACKUP_STATUS page, receives a view event from reportWifiState and click events
 * from the other three methods. Every click uses section "bkrest_dlg", with targets "start",
 * "cancel" and "lnk".
 */
package jp.co.weltalin.android.ybackup.backup.status;

import android.content.Context;

import app.analytics.AnalyticsLogger;

public class BackupStatusTracker {
    private final AnalyticsLogger tracker;

    public BackupStatusTracker(Context applicationContext) {
        // getApplicationContext is called so the logger holds the application context even when an
        // Activity is passed in.
        this.tracker = new AnalyticsLogger(applicationContext.getApplicationContext(), AnalyticsLogger.PageData.BACKUP_STATUS);
    }

    void reportWifiState() {
        this.tracker.logView(WorkerEventFactory.restoreDialogLog());
    }

    void reportStart() {
        String section = "bkrest_dlg";
        String target = "start";
        this.tracker.logClick(section, target);
    }

    void reportCancel() {
        String section = "bkrest_dlg";
        String target = "cancel";
        this.tracker.logClick(section, target);
    }

    void reportLink() {
        String section = "bkrest_dlg";
        String target = "lnk";
        this.tracker.logClick(section, target);
    }
}
