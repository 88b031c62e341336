/*
 * Runs the setup tutorial as an event-driven flow. Each input, whether a tap forwarded from a
 * page, a permission result or a returned screen, becomes a TutorialEvent passed to dispatchEvent,
 * which stores it as the current state and hands it to handleState. handleState first reports the
 * event through trackState to the MainView. It then either asks the view to show the next page or
 * opens a screen or prompt whose outcome comes back as another event. currentIndex only mirrors
 * the page the view reports as selected, so page moves are relative to the last reported page.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import app.backup.settings.AutoBackupSettings;
import device.DeviceInfo;
import app.model2.ConsentStatus;
import tutorialevent.TutorialEvent;
import app.util.Preconditions;
import app.view.MainView;

class TutorialPresenterImpl implements TutorialPresenter {
    private final TutorialView view;
    private final MainView pageTracker;
    private final AutoBackupSettings mediaPermissionHandler;
    private final DeviceInfo permissionChecker;

    /**
     * Last dispatched event; only onWifiSettingsReturned reads it.
     */
    private TutorialEvent state = TutorialEvent.EMPTY;

    /**
     * Mirrors the pager's selected page; only onPageSelected and setCurrentIndex change it, not
     * advancePage or goBack.
     */
    private int currentIndex;

    TutorialPresenterImpl(TutorialView view, MainView pageTracker, AutoBackupSettings mediaPermissionHandler, DeviceInfo permissionChecker) {
        this.view = Preconditions.checkNotNull(view);

        currentIndex = 0;
        this.view.showPage(currentIndex);

        this.pageTracker = Preconditions.checkNotNull(pageTracker);
        this.mediaPermissionHandler = Preconditions.checkNotNull(mediaPermissionHandler);
        this.permissionChecker = Preconditions.checkNotNull(permissionChecker);
    }

    /**
     * Uses the first entry matching permission. A permission absent from the result counts as
     * granted. An empty result, as the platform delivers when a request is interrupted, counts
     * every target as not granted.
     */
    private boolean isPermissionGranted(String permission, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            return false;
        }
        // For example, with permissions [A, B] and results [GRANTED, DENIED], A is granted, B is
        // not, and an unlisted C counts as granted.
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            if (p.equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        return true;
    }

    /**
     * currentIndex changes only after the view's delayed page change is reported, so two calls
     * close together both target the same next page.
     */
    private void advancePage() {
        view.showPage(currentIndex + 1);
    }

    private void handleState(TutorialEvent event) {
        trackState(event);

        // Events with no case here, such as the SCREEN_SHOWED events and
        // COMPLETE_WIFI_SETTING_CLOSED, are only tracked.
        switch (event) {
            case ATTENTION_GO_NEXT_BECAUSE_NO_DOZE:
                advancePage();
                break;
            case ATTENTION_REQUESTING_NOT_BATTERY_OPTIMIZED:
                view.openBatteryOptimizationScreen();
                break;
            case ATTENTION_CHOSE_BATTERY_OPTIMIZED:
                advancePage();
                break;
            case ATTENTION_CHOSE_NOT_BATTERY_OPTIMIZED:
                advancePage();
                break;
            case ATTENTION_ALREADY_CHOSE_NOT_BATTERY_OPTIMIZED:
                advancePage();
                break;
            case MEDIA_ACCESS_PERMISSIONS_HAS_GRANTED:
                advancePage();
                break;
            case MEDIA_ACCESS_PERMISSIONS_REQUESTING:
                view.requestMediaPermissions();
                break;
            // The backup settings are stored before the page moves on.
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_PERMITTED:
            case MEDIA_ACCESS_PERMISSIONS_CONTACTS_ONLY_PERMITTED:
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_ONLY_PERMITTED:
                handleMediaPermissionState(event);
                advancePage();
                break;
            // With nothing granted, this opens the permission screen; its return is handled by
            // checkMediaPermissions rather than by advancing here.
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_DENIED:
                view.openMediaPermissionScreen();
                break;
            case POST_NOTIFICATIONS_PERMISSION_HAS_GRANTED:
                advancePage();
                break;
            case POST_NOTIFICATIONS_PERMISSION_REQUESTING:
                view.requestNotificationPermission();
                break;
            case POST_NOTIFICATIONS_PERMISSION_PERMITTED:
            case POST_NOTIFICATIONS_PERMISSION_DENIED:
                advancePage();
                break;
            case COMPLETE_GO_WIFI_SETTING:
                view.openWifiSettings();
                break;
            case COMPLETE_START_BACKUP:
                view.startBackup();
                break;
        }
    }

    /**
     * Reports each event to the MainView; events with no case here are not reported.
     */
    private void trackState(TutorialEvent event) {
        switch (event) {
            case MEDIA_ACCESS_PERMISSIONS_REQUESTING:
            case MEDIA_ACCESS_PERMISSIONS_HAS_GRANTED:
                pageTracker.showError();
                break;
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_PERMITTED:
                pageTracker.trackMediaBothPermitted();
                break;
            case MEDIA_ACCESS_PERMISSIONS_CONTACTS_ONLY_PERMITTED:
                pageTracker.trackContactsOnlyPermitted();
                break;
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_ONLY_PERMITTED:
                pageTracker.trackStorageOnlyPermitted();
                break;
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_DENIED:
                pageTracker.trackMediaBothDenied();
                break;
            case POST_NOTIFICATIONS_PERMISSION_REQUESTING:
            case POST_NOTIFICATIONS_PERMISSION_HAS_GRANTED:
                pageTracker.hideDialog();
                break;
            case POST_NOTIFICATIONS_PERMISSION_PERMITTED:
                pageTracker.trackNotificationsPermitted();
                break;
            case POST_NOTIFICATIONS_PERMISSION_DENIED:
                pageTracker.trackNotificationsDenied();
                break;
            case ATTENTION_REQUESTING_NOT_BATTERY_OPTIMIZED:
            case ATTENTION_GO_NEXT_BECAUSE_NO_DOZE:
            case ATTENTION_ALREADY_CHOSE_NOT_BATTERY_OPTIMIZED:
                pageTracker.showLoading();
                break;
            case ATTENTION_CHOSE_NOT_BATTERY_OPTIMIZED:
                pageTracker.trackChoseNotBatteryOptimized();
                break;
            case ATTENTION_CHOSE_BATTERY_OPTIMIZED:
                pageTracker.trackChoseBatteryOptimized();
                break;
            case COMPLETE_GO_WIFI_SETTING:
                pageTracker.trackGoWifiSettings();
                break;
            case COMPLETE_START_BACKUP:
                pageTracker.trackStartBackup();
                break;
            case MEDIA_ACCESS_PERMISSIONS_SCREEN_SHOWED:
                pageTracker.trackMediaPermissionScreen();
                break;
            case POST_NOTIFICATIONS_PERMISSION_SCREEN_SHOWED:
                pageTracker.trackNotificationScreen();
                break;
            case ATTENTION_SCREEN_SHOWED:
                pageTracker.trackAttentionScreen();
                break;
            case COMPLETE_SCREEN_SHOWED:
                pageTracker.trackCompleteScreen();
                break;
            case COMPLETE_WIFI_SETTING_CLOSED:
                pageTracker.trackWifiSettingsClosed();
                break;
        }
    }

    /**
     * Turns on backup only for the kinds of data that can be read: all, contacts only, or images
     * only.
     */
    private void handleMediaPermissionState(TutorialEvent event) {
        switch (event) {
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_PERMITTED:
                mediaPermissionHandler.enableAll();
                break;
            case MEDIA_ACCESS_PERMISSIONS_CONTACTS_ONLY_PERMITTED:
                mediaPermissionHandler.enableContactsOnly();
                break;
            case MEDIA_ACCESS_PERMISSIONS_STORAGE_ONLY_PERMITTED:
                mediaPermissionHandler.enableImagesOnly();
                break;
        }
    }

    /**
     * True when every target passes isPermissionGranted, so an empty target list counts as
     * granted.
     */
    private boolean allPermissionsGranted(String[] targets, String[] permissions, int[] grantResults) {
        for (String target : targets) {
            if (!isPermissionGranted(target, permissions, grantResults)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 is the media request made by requestMediaPermissions; contacts and storage each
        // need all of their permissions granted.
        if (requestCode == 4) {
            boolean contactDataReadable = allPermissionsGranted(permissionChecker.getContactsPermissions(), permissions, grantResults);
            boolean mediaDataReadable = allPermissionsGranted(permissionChecker.getStoragePermissions(), permissions, grantResults);
            // From API 34, partial media consent also counts as readable. For example, contacts
            // granted, storage denied and status PARTIALLY_GRANTED gives BOTH_PERMITTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mediaDataReadable |= permissionChecker.getPermissionStatus() == ConsentStatus.PARTIALLY_GRANTED;
            }

            TutorialEvent event;
            if (contactDataReadable && mediaDataReadable) {
                event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_PERMITTED;
            } else if (contactDataReadable) {
                event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_CONTACTS_ONLY_PERMITTED;
            } else if (mediaDataReadable) {
                event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_STORAGE_ONLY_PERMITTED;
            } else {
                event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_DENIED;
            }
            dispatchEvent(event);
        } else if (requestCode == 6) {
            // This MainView call comes before the event, whose own tracking then follows inside
            // dispatchEvent.
            pageTracker.showDialog();
            TutorialEvent event;
            if (isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS, permissions, grantResults)) {
                event = TutorialEvent.POST_NOTIFICATIONS_PERMISSION_PERMITTED;
            } else {
                event = TutorialEvent.POST_NOTIFICATIONS_PERMISSION_DENIED;
            }
            dispatchEvent(event);
        }
    }

    @Override
    public void dispatchEvent(TutorialEvent event) {
        // The state is stored before handling, so a dispatch made synchronously from a handler,
        // such as an already-granted notification permission, overwrites it with the later event.
        this.state = event;
        handleState(event);
    }

    @Override
    public void checkMediaPermissions() {
        // Called when the media permission screen returns; it reads the live permission state, not
        // a request result.
        boolean contactDataReadable = permissionChecker.hasContactsPermission();
        boolean mediaDataReadable = permissionChecker.isAccessGranted();
        // With neither permission granted no event is sent, so the page does not change.
        if (!contactDataReadable && !mediaDataReadable) {
            return;
        }

        TutorialEvent event;

        if (contactDataReadable && mediaDataReadable) {
            event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_STORAGE_CONTACTS_BOTH_PERMITTED;
        } else if (contactDataReadable) {
            event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_CONTACTS_ONLY_PERMITTED;
        } else {
            event = TutorialEvent.MEDIA_ACCESS_PERMISSIONS_STORAGE_ONLY_PERMITTED;
        }

        dispatchEvent(event);
    }

    @Override
    public void setCurrentIndex(int index) {
        // Only the index is restored; the view's page is not moved.
        currentIndex = index;
    }

    @Override
    public void onWifiSettingsReturned() {
        // Only the return from Wi-Fi settings opened by COMPLETE_GO_WIFI_SETTING starts the
        // backup. Dispatching COMPLETE_START_BACKUP replaces the state, so later resumes do
        // nothing.
        if (state == TutorialEvent.COMPLETE_GO_WIFI_SETTING) {
            dispatchEvent(TutorialEvent.COMPLETE_START_BACKUP);
        }
    }

    @Override
    public void onPageSelected(int index) {
        currentIndex = index;
    }

    @Override
    public void onBatteryOptimizationChosen(int result) {
        // resultOptimized (RESULT_OK) maps to ATTENTION_CHOSE_NOT_BATTERY_OPTIMIZED and any other
        // code maps to ATTENTION_CHOSE_BATTERY_OPTIMIZED; both advance the page and differ only in
        // tracking.
        dispatchEvent(
                result == IgnoreBatteryOptimizationsActivity.resultOptimized
                    ? TutorialEvent.ATTENTION_CHOSE_NOT_BATTERY_OPTIMIZED
                    : TutorialEvent.ATTENTION_CHOSE_BATTERY_OPTIMIZED);
    }

    @Override
    public void goBack() {
        // There is no lower bound here; the activity calls this only when the pager is not on page
        // 0.
        view.showPage(currentIndex - 1);
    }
}
