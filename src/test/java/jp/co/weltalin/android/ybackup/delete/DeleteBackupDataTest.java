/*
 * Drives the backup-deletion screen against the storage the application holds. Setup logs in,
 * creates the backup folder under the account's services folder and records every reset broadcast.
 * Helpers build device folders that each hold a zipped summary, and store this device's folder id
 * in the app's preferences. They then open the screen, which fetches the device list from storage,
 * and press delete and confirm on the dialog. The tests pick rows, confirm, and check the success
 * toast and which folders are gone or trashed. They also check that deleting this device's own
 * folder broadcasts exactly one reset.
 */
package jp.co.weltalin.android.ybackup.delete;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backup.BackupStatusPreferences;
import app.reset.AppResetter;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting the backups of chosen devices from the account's backup folder on the storage service. */
@RunWith(RobolectricTestRunner.class)
public class DeleteBackupDataTest {

    /**
     * Every folder and file in these tests belongs to this one account.
     */
    private static final String YID = SignInServer.DEFAULT_YID;

    private Application app;
    private PhotoStorage storage;
    private String backupFolder;
    /**
     * Gets one entry per reset broadcast. The tests expect one only when the deleted set includes
     * the folder stored as this device's.
     */
    private final List<Intent> resets = new ArrayList<>();

    @Before
    public void logInPastSetUp() {
        app = RuntimeEnvironment.getApplication();
        storage = StandInBackupApplication.standIns.storage();
        Login.logInPastSetUp();
        // The services folder is looked up by path. The backup folder goes inside it, and every
        // folder made by device() goes inside the backup folder, matching the paths the assertions
        // spell out.
        String services = storage.find(YID, "/連携サービス").uniqId;
        backupFolder = storage.addFolder(YID, services, "Yahoo!バックアップ");
        // The receiver is registered before any test acts, so resets sent during deletion are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resets.add(intent);
            }
        }, new IntentFilter(AppResetter.ACTION_RESET));
    }

    @Test
    public void deletesTheChosenDevicesBackups() throws IOException {
        // Three device folders holding 3, 5 and 7 photos. The screen is then opened as the second
        // of them and must list three rows.
        String pixel = device("Pixel", 3);
        String xperia = device("Xperia", 5);
        String galaxy = device("Galaxy", 7);
        // this device backs up into Xperia's folder
        DeleteBackupDataActivity screen = open(xperia, 3);
        ListView list = screen.findViewById(R.id.listview_device);
        // With nothing chosen, the delete button stays disabled.
        assertFalse(screen.findViewById(R.id.btn_delete_storage).isEnabled());

        List<String> titles = new ArrayList<>();
        // The test does not rely on row order: it reads titles from the adapter's views and finds
        // rows by text. This device's row carries an extra suffix string.
        for (int i = 0; i < 3; i++) {
            titles.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.TextStorageListItemTitle)).getText().toString());
        }
        int xperiaRow = titles.indexOf("Xperia" + app.getString(R.string.backup_data_this_device));
        int galaxyRow = titles.indexOf("Galaxy");
        assertTrue(titles.toString(), xperiaRow >= 0 && galaxyRow >= 0);
        list.performItemClick(null, xperiaRow, 0);
        list.performItemClick(null, galaxyRow, 0);
        assertTrue(screen.findViewById(R.id.btn_delete_storage).isEnabled());

        confirmDelete(screen);
        // The success toast takes the number of deleted devices, here 2.
        Login.waitFor(() -> app.getString(R.string.message_data_delete_success, 2).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A deleted folder counts as gone when storage no longer finds it or finds it trashed.
        assertTrue(storage.find(YID, "/連携サービス/Yahoo!バックアップ/Xperia") == null
                || storage.find(YID, "/連携サービス/Yahoo!バックアップ/Xperia").trashed);
        assertTrue(storage.find(YID, "/連携サービス/Yahoo!バックアップ/Galaxy") == null
                || storage.find(YID, "/連携サービス/Yahoo!バックアップ/Galaxy").trashed);
        assertFalse(storage.find(YID, "/連携サービス/Yahoo!バックアップ/Pixel").trashed);
        // this device's folder went: the app starts over
        assertEquals(1, resets.size());
        // After deletion the list is fetched again. Only the untouched device remains, and its
        // item's parent id equals that folder's id.
        Login.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(pixel, ((app.backup.model.BackupItem) list.getAdapter().getItem(0)).getParentUniqueId());
    }

    @Test
    public void twoDevicesOfOneNameAreBothDeleted() throws IOException {
        // Both folders share one name, so only their ids tell them apart.
        String mine = device("Pixel", 3);
        String other = device("Pixel", 5);
        DeleteBackupDataActivity screen = open(mine, 2);
        ListView list = screen.findViewById(R.id.listview_device);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        // Both rows are chosen, so the confirmation message names one device plus a count of one
        // more.
        String message = confirmDelete(screen);
        Login.waitFor(() -> app.getString(R.string.message_data_delete_success, 2).equals(ShadowToast.getTextOfLatestToast()));

        // the confirmation names one device and one more
        assertEquals(app.getString(R.string.message_backup_data_delete, app.getString(R.string.message_backup_data_delete_device_name, "Pixel")
                + app.getString(R.string.message_backup_data_delete_other_num, 1)), message);
        for (PhotoStorage.Entry entry : storage.tree(YID)) {
            // Each entry must either be neither of the two device folders or be trashed.
            assertTrue(entry.path, !entry.uniqId.equals(mine) && !entry.uniqId.equals(other) || entry.trashed);
        }
        // mine is the folder stored as this device's, so one reset follows.
        assertEquals(1, resets.size());
    }

    @Test
    public void noBackupsShowNoData() {
        // Setup created the backup folder but no device folders, so the screen must end on its
        // no-data view.
        DeleteBackupDataActivity screen = Robolectric.buildActivity(DeleteBackupDataActivity.class).setup().get();
        Login.waitFor(() -> screen.findViewById(R.id.view_no_data_error).isShown());
    }

    /**
     * Opens the screen for a device that backs up into thisDevice's folder, after a backup has run since the list
     * was last fetched (so the screen fetches it from the storage); returns once it lists rows devices.
     */
    private DeleteBackupDataActivity open(String thisDevice, int rows) {
        // Writes the given folder id into the app's preferences so that the matching row is marked
        // as this device.
        app.getSharedPreferences("backup_space_config", Context.MODE_PRIVATE).edit()
                .putString("key_device_folder_uniq_id", thisDevice).commit();
        new BackupStatusPreferences(app).setPreviousTime(System.currentTimeMillis());
        DeleteBackupDataActivity screen = Robolectric.buildActivity(DeleteBackupDataActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview_device);
        // Waits rather than asserts, because the list arrives from storage after the screen is set
        // up.
        Login.waitFor(() -> list.getAdapter().getCount() == rows);
        return screen;
    }

    /** Presses delete and confirms it on the dialog; returns the dialog's message. */
    private static String confirmDelete(DeleteBackupDataActivity screen) {
        screen.findViewById(R.id.btn_delete_storage).performClick();
        // Runs pending main-thread work so that the dialog fragment is added before it is looked
        // up by tag.
        Login.idle();
        DeleteConfirmDialog confirm = (DeleteConfirmDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("tag_delete_backup_data_dialog");
        confirm.getView().findViewById(R.id.button_delete).performClick();
        // The message is read from the dialog's arguments rather than from its view.
        return confirm.getArguments().getString("key_delete_backup_data_msg");
    }

    /** A device folder as a backup run leaves it: summary.meta, a zip of summary.tsv (CategoryExporter's columns). */
    private String device(String name, int photos) throws IOException {
        String folder = storage.addFolder(YID, backupFolder, name);
        // A header row plus one photo row with count, size in bytes (photos × 1000, so 3000 for 3
        // photos), an item id built from the name, and the folder's own id as parent id.
        String tsv = "key\tcount\tsize\tuniq_id\tparent_uniq_id\n"
                + "photo\t" + photos + "\t" + (photos * 1000) + "\tphoto-" + name + "\t" + folder + "\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("summary.tsv"));
            out.write(tsv.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The zip bytes are stored as summary.meta, with the current time as the file's time.
        storage.addFile(YID, folder, "summary.meta", zip.toByteArray(), System.currentTimeMillis());
        return folder;
    }
}
