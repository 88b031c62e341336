/*
 * Reports analytics for a permission-request dialog through ErrorView callbacks: the error hook
 * logs an agree-button click, the page-log hook sends the second agree-page view list and two
 * screen-view events, and the button-state hook records two permission outcomes.
 */
package app.logging;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.dialog3.PermissionLogs;
import app.view.ErrorView;

/**
 * 권한 요청 다이얼로그 로거
 */
public class PermissionDialogLogger implements ErrorView {

    private final AnalyticsLogger statLogger;
    private final ScreenViewTracker pageTracker;
    private final ScreenLogger eventTracker;

    public PermissionDialogLogger(AnalyticsLogger statLogger, ScreenViewTracker pageTracker, ScreenLogger eventTracker) {
        this.statLogger = statLogger;
        this.pageTracker = pageTracker;
        this.eventTracker = eventTracker;
    }

    @Override
    public void showError() {
        statLogger.logClick("agree", "btn");
    }

    @Override
    public void sendPageLog() {
        statLogger.generateEICookie();
        statLogger.logViewListWithStatus(PermissionLogs.agreePageLogSecond());
        pageTracker.sendScreenView();
        eventTracker.trackScreen();
    }

    /**
     * Logs two clicks, one per permission flag, each as permit when true or denied when false;
     * e.g. (true, false) sends pm_srg_dlg/permit then pm_con_dlg/denied.
     */
    @Override
    public void setButtonsEnabled(boolean srgEnabled, boolean conEnabled) {
        statLogger.logClick("pm_srg_dlg", srgEnabled ? "permit" : "denied");
        statLogger.logClick("pm_con_dlg", conEnabled ? "permit" : "denied");
    }
}
