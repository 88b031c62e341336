package app.update;

import app.backup2.GlobalConfig;

/**
 * Whether the update info screen (UpdateInfoActivity) still has to be shown after a version change.
 */
public class UpdateInfoUtil {

    /**
     * True on the first launch since a version change while an update info version code is set.
     * UpdateInfoActivity clears both once the user has seen it. Needs the GlobalConfig instance
     * that BackupApplication creates.
     */
    public static boolean shouldShowUpdateInfo() {
        GlobalConfig config = GlobalConfig.peekInstance();
        return config.isFirstLaunchSinceVersionUp()
                && config.getUpdateInfoVersionCode() != GlobalConfig.UNSET;
    }
}
