package legacy;

import app.backup2.GlobalConfig;

/**
 * Tells whether this install replaced an earlier 2.x build of the app.
 */
public class LegacyVersionChecker {

    /**
     * True when the version recorded before this one is a 2.x build. Codes 1 to 64 are 1.x builds
     * (see GlobalConfig.migrateVersionCodes), and 0 means nothing was installed before. Needs the
     * GlobalConfig instance that BackupApplication creates.
     */
    public static boolean isUpgradedFromVer2() {
        return GlobalConfig.peekInstance().getMigrationVersion() > 64;
    }
}
