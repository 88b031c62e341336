/*
 * Reads the regular-backup settings through the settings provider as another app would, using
 * OtherApp.query. The test sets the values through GlobalConfig and through the AutoBackupSettings
 * from ComponentFactory before querying. It compares the returned row as strings, as read by row.
 * A null projection answers null, while an unknown path answers an empty cursor.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.settings.AutoBackupSettings;
import app.backup2.GlobalConfig;
import app.core.ComponentFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

    private static final Uri REGULAR_BACKUP = Uri.parse("content://jp.co.weltalin.android.ybackup.provider.settings/regular_backup");
    /**
     * "unknown" is not a provider column and is requested to check how it is answered.
     */
    private static final String[] COLUMNS = {"regular_backup_setting", "regular_backup_setting_by_user",
            "regular_backup_is_wifi_only", "regular_backup_setting_weeks", "regular_backup_start_hour",
            "regular_backup_start_minute", "unknown"};

    /**
     * Reads every column with getString, so booleans and numbers are compared as text and a null
     * column stays null.
     */
    private static String[] row(Cursor cursor) {
        String[] row = new String[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = cursor.getString(i);
        }
        return row;
    }

    @Test
    public void otherAppReadsWhatTheUserChoseOnTheSettingsScreen() throws Exception {
        // regular backup as the set-up turns it on (the settings screen has no switch for it; its one switch,
        // AutoBackupSettings.setEnabled, is the monthly report's), and Wi-Fi only from the mobile-data dialog
        GlobalConfig.peekInstance().setRegularBackupSetting(true);
        GlobalConfig.peekInstance().setRegularBackupSettingByUser(true);
        // The Wi-Fi-only flag is kept in the AutoBackupSettings built here, not in GlobalConfig.
        AutoBackupSettings settings = ComponentFactory.createBoxFileHelper(RuntimeEnvironment.getApplication());
        settings.setWifiOnly(true);

        try (Cursor cursor = OtherApp.query(REGULAR_BACKUP, COLUMNS)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The three flags set above read "true". Weeks, start hour and start minute, never
            // set, read "-1", and the unknown column is null.
            assertArrayEquals(new String[]{"true", "true", "true", "-1", "-1", "-1", "null"}, row(cursor));
        }
    }

    @Test
    public void noProjectionAnswersNothingAndAnotherPathNoRow() throws Exception {
        assertNull(OtherApp.query(REGULAR_BACKUP, null));

        // Unlike the previous-backup provider, an unknown path here gives a cursor with the
        // requested columns but no row.
        try (Cursor cursor = OtherApp.query(Uri.parse("content://jp.co.weltalin.android.ybackup.provider.settings/other"), COLUMNS)) {
            assertArrayEquals(COLUMNS, cursor.getColumnNames());
            assertFalse(cursor.moveToFirst());
        }
    }
}
