package device;

import app.model2.ConsentStatus;

/**
 * What the device grants the app: runtime permissions for contacts, media storage and
 * notifications. ClientFactory.createFidoClient serves it through MediaPermissionChecker.
 */
public interface DeviceInfo {
    boolean hasNotificationPermission();

    boolean hasContactsPermission();

    /**
     * GRANTED, PARTIALLY_GRANTED (user-selected media only) or DENIED for media storage.
     */
    ConsentStatus getPermissionStatus();

    String[] getContactsPermissions();

    String[] getAllRequiredPermissions();

    boolean isAccessGranted();

    String[] getStoragePermissions();

    /**
     * Null where notifications need no runtime permission.
     */
    String[] getNotificationPermissions();

    boolean hasAllPermissions(String... permissions);
}
