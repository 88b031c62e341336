/*
 * Reads the previous-backup time through the exported provider as another app would, using
 * OtherApp.query. A time written through BackupStatusPreferences comes back as a single row. Each
 * requested column is filled, and an unknown column is null. A null or empty projection, or any
 * other path, answers a null cursor.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.BackupStatusPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupTimeProviderTest {

    private static final Uri PREVIOUS_BACKUP_TIME =
            Uri.parse("content://jp.co.weltalin.android.ybackup.provider.backup.info/previous_backup_time");

    @Test
    public void otherAppReadsTheTimeOfTheLastBackup() throws Exception {
        // what a finished backup run writes (AutoBackupTask)
        new BackupStatusPreferences(RuntimeEnvironment.getApplication()).setPreviousTime(1_700_000_000_000L);

        // The unknown column "other" is requested next to the real one and must come back null,
        // not fail.
        try (Cursor cursor = OtherApp.query(PREVIOUS_BACKUP_TIME, new String[]{"previous_backup_time", "other"})) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(1_700_000_000_000L, cursor.getLong(cursor.getColumnIndexOrThrow("previous_backup_time")));
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow("other")));
        }
    }

    @Test
    public void noProjectionOrAnotherPathAnswersNothing() throws Exception {
        // A null projection, an empty projection and an unknown path all answer null rather than
        // an empty cursor.
        assertNull(OtherApp.query(PREVIOUS_BACKUP_TIME, null));
        assertNull(OtherApp.query(PREVIOUS_BACKUP_TIME, new String[0]));
        assertNull(OtherApp.query(Uri.parse("content://jp.co.weltalin.android.ybackup.provider.backup.info/other"),
                new String[]{"previous_backup_time"}));
    }
}
