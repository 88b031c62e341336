/*
 * Checks the update migration done by UpdateWorker, both through UpdateActivity and by running the
 * worker directly. installedBefore writes what an older install left: a previous version code,
 * config flags, a status preference and one row in the backup info database's media table. The
 * worker reads the previous version code, and the tests see which steps applied by inspecting the
 * image cache table, config booleans and status preferences. From 10 every step runs; from 80 only
 * the last-modified reset and the new-user change apply. Each path ends with 253 recorded as the
 * previous version code.
 */
package jp.co.weltalin.android.ybackup.setup.update;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import app.backup.BackupStatusPreferences;
import app.backup2.GlobalConfig;
import app.database.BackupInfoDatabase;
import app.database.ImageFilesDatabase;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.support.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateMigrationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What an earlier version of the app left: its version code, settings and backed-up files. */
    private static void installedBefore(int versionCode) {
        GlobalConfig config = GlobalConfig.peekInstance();
        // Written under the raw key the migration reads as the version being updated from.
        config.putInt("key_previous_version_code", versionCode);
        config.setNewUser(true);
        config.setRegularBackupSetting(true);
        config.setRegularBackupWifiOnly(false);
        config.setMobileUploadLimitEnabled(true);
        BackupStatusPreferences status = new BackupStatusPreferences(RuntimeEnvironment.getApplication());
        // A nonzero last-modified and a status of 1, so the tests can see both reset to 0.
        status.setPreviousSidLastModified(1234L);
        status.putInt("key_status", 1);
        ContentValues image = new ContentValues();
        image.put("path", "/sdcard/DCIM/a.jpg");
        image.put("size", 10);
        image.put("modified_time", 20);
        image.put("status", 2);
        // One media row; the update from 10 leaves one row in the image cache table, while the
        // update from 80 leaves none.
        BackupInfoDatabase.getInstance().getWritableDatabase().insert(BackupInfoDatabase.TABLE_MEDIA_FILES, null, image);
    }

    private ListenableWorker.Result runUpdateWorker() {
        // doWork runs on the calling thread and returns the Result directly, with no WorkManager
        // involved.
        return TestWorkerBuilder.from(app, UpdateWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private static long imageCacheRows() {
        SQLiteDatabase db = ImageFilesDatabase.getInstance().getReadableDatabase();
        // The query selects every row, so the count is the table size; try-with-resources closes
        // the cursor.
        try (Cursor c = db.query(ImageFilesDatabase.TABLE_IMAGE_FILES, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void updateScreenRunsTheMigrationAndReturnsToTheScreen() {
        Login.logIn();
        // The synchronous executor makes the work UpdateActivity enqueues run immediately inside
        // the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // installed afresh: no earlier version code
        GlobalConfig.peekInstance().setNewUser(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        // UpdateActivity is opened from the intent MainActivity started, which shows that
        // MainActivity routes there.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the screen learns of the finished work through WorkManager's LiveData
        Login.waitFor(update::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        GlobalConfig config = GlobalConfig.peekInstance();
        assertEquals(253, config.getPreviousVersionCode());
        // The fresh install keeps its new-user flag, whereas both updates from older versions
        // clear it.
        assertTrue(config.getBoolean("key_is_new_user", false));
    }

    @Test
    public void fromVersion10EveryStepRunsThenRunningStatusIsReset() {
        installedBefore(10);

        assertEquals(ListenableWorker.Result.success(), runUpdateWorker());

        GlobalConfig config = GlobalConfig.peekInstance();
        assertEquals(1, imageCacheRows());
        // The mobile upload limit is switched off from 10 but left on from 80.
        assertFalse(config.getBoolean("key_regular_backup_mobile_upload_limit_enable", true));
        assertTrue(config.isV1ToV2UpdateUser());
        BackupStatusPreferences status = new BackupStatusPreferences(app);
        assertEquals(0, status.getPreviousSidLastModified());
        assertFalse(config.getBoolean("key_is_new_user", true));
        // The status written as 1 is reset to 0.
        assertEquals(0, status.getStatus());
        assertEquals(253, config.getPreviousVersionCode());
    }

    @Test
    public void fromVersion80OnlyTheLastModifiedResetAndNewUserFlagApply() {
        installedBefore(80);

        runUpdateWorker();

        GlobalConfig config = GlobalConfig.peekInstance();
        assertEquals(0, imageCacheRows());
        assertTrue(config.getBoolean("key_regular_backup_mobile_upload_limit_enable", false));
        assertFalse(config.isV1ToV2UpdateUser());
        assertEquals(0, new BackupStatusPreferences(app).getPreviousSidLastModified());
        assertFalse(config.getBoolean("key_is_new_user", true));
    }
}
