/*
 * Turns the LoadingView callbacks into analytics events for a battery-optimization dialog: the
 * loading and refresh hooks each log one click, and the page-log hook emits a view list plus two
 * screen-view signals through three injected trackers held for the object's lifetime.
 */
package app.logging;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.dialog3.PermissionLogs;
import app.view.LoadingView;

/**
 * 배터리 최적화 다이얼로그 로거
 */
public class BatteryDialogLogger implements LoadingView {

    private final AnalyticsLogger statLogger;
    private final ScreenViewTracker pageTracker;
    private final ScreenLogger eventTracker;

    public BatteryDialogLogger(AnalyticsLogger statLogger, ScreenViewTracker pageTracker, ScreenLogger eventTracker) {
        this.statLogger = statLogger;
        this.pageTracker = pageTracker;
        this.eventTracker = eventTracker;
    }

    @Override
    public void showLoading() {
        statLogger.logClick("agree", "btn");
    }

    @Override
    public void setRefreshing(boolean isChecked) {
        // True is recorded as denied and false as optimized, both under pm_bat_dlg.
        statLogger.logClick("pm_bat_dlg", isChecked ? "denied" : "optimized");
    }

    @Override
    public void sendPageLog() {
        statLogger.generateEICookie();
        statLogger.logViewListWithStatus(PermissionLogs.agreePageLog());
        pageTracker.sendScreenView();
        eventTracker.trackScreen();
    }
}
