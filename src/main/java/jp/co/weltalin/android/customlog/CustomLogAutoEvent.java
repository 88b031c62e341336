package jp.co.weltalin.android.customlog;

/**
 * The event the SDK logs by itself at start: the app's automatic visit count, unless analytics has
 * been disabled.
 */
class CustomLogAutoEvent {

    void logAutoEventIfEnabled() {
        if (CustomLogAnalyticsImpl.isEnabled()) {
            CustomLogAnalytics.countUser();
        }
    }
}
