/*
 * Joins the error, dialog, loading and selection view contracts and adds tracking callbacks, one
 * per screen or user choice, covering permissions, notifications, Wi-Fi settings and battery
 * optimization.
 */
package app.view;

public interface MainView
        extends ErrorView
        , DialogView
        , LoadingView
        , SelectionView {

    /**
     * Each track method takes no arguments, so the implementation alone decides what gets
     * recorded.
     */
    void trackStartBackup();
    void trackContactsOnlyPermitted();
    void trackNotificationsDenied();
    void trackCompleteScreen();
    void trackMediaPermissionScreen();
    void trackChoseBatteryOptimized();
    void trackWifiSettingsClosed();
    void trackStorageOnlyPermitted();
    void trackGoWifiSettings();
    void trackMediaBothPermitted();
    void trackNotificationScreen();
    void trackAttentionScreen();
    void trackNotificationsPermitted();
    void trackMediaBothDenied();
    void trackChoseNotBatteryOptimized();
}
