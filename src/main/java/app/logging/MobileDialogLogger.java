/*
 * Logs analytics for a mobile dialog by mapping a selected DialogChoice to a click label and, on
 * page-log, sending a view list and two screen-view events through three injected trackers.
 */
package app.logging;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.dialog3.PermissionLogs;
import app.view.SelectionView;

/**
 * 모바일 다이얼로그 로거
 */
public class MobileDialogLogger implements SelectionView {

    /**
     * Each constant carries the string sent as the click value, e.g. SETTINGS logs "setting" under
     * mob_dlg.
     */
    public enum DialogChoice {
        OK("ok"),
        SETTINGS("setting"),
        CANCEL("cancel");

        public final String label;
        DialogChoice(String label) { this.label = label; }
    }

    private final AnalyticsLogger statLogger;
    private final ScreenViewTracker pageTracker;
    private final ScreenLogger eventTracker;

    public MobileDialogLogger(AnalyticsLogger statLogger, ScreenViewTracker pageTracker, ScreenLogger eventTracker) {
        this.statLogger = statLogger;
        this.pageTracker = pageTracker;
        this.eventTracker = eventTracker;
    }

    @Override
    public void showSelection(DialogChoice choice) {
        statLogger.logClick("mob_dlg", choice.label);
    }

    @Override
    public void sendPageLog() {
        statLogger.generateEICookie();
        // Uses the alternate agree-page log list, unlike the other dialog loggers.
        statLogger.logViewListWithStatus(PermissionLogs.agreePageLogAlt());
        pageTracker.sendScreenView();
        eventTracker.trackScreen();
    }
}
