package app.repository;

import app.media.MediaCategory;

/**
 * The user's backup settings as the use cases read them. AutoBackupSettings serves it.
 */
public interface UserSettingsRepository {

    /** Whether the category is a target of the automatic backup. */
    boolean isEnabledFor(MediaCategory category);

    boolean isAutoBackupActive();

    /** Whether the monthly report notification is on. */
    boolean isReportEnabled();
}
