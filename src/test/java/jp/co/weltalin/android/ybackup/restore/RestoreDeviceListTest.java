/*
 * Tests the restore tab's device list against a device folder seeded into PhotoStorage.
 * RestoreMediaDeviceListActivity must list that device, with photo and video counts read from its
 * summary.meta. Picking the device must open RestoreCategoryActivity. There, clicking both
 * category rows and then start must launch RestoreActivity with the image and video types and the
 * summary's uniq_id.
 */
package jp.co.weltalin.android.ybackup.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.model.BackupItem;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.devicelist.RestoreMediaDeviceListActivity;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import jp.co.weltalin.android.ybackup.ui.activities.RestoreCategoryActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

/** The restore tab's device list shows the devices whose backups are on the storage service. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDeviceListTest {

    private static final String YID = SignInServer.DEFAULT_YID;

    /** A device folder under 連携サービス/Yahoo!バックアップ with a summary.meta as a backup leaves it. */
    static String seedDevice(PhotoStorage storage, String device, String summaryTsv) throws Exception {
        // The top folder is found by path, then the backup folder and the device folder are added
        // under it in turn. Each addFolder returns the new folder's uniqId, which becomes the next
        // parent, and the method returns the device folder's id.
        String folder = storage.find(YID, "/連携サービス").uniqId;
        folder = storage.addFolder(YID, folder, "Yahoo!バックアップ");
        folder = storage.addFolder(YID, folder, device);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // summary.meta is a zip with a single summary.tsv entry of UTF-8 text. The try block
        // closes the stream so the archive is complete before its bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("summary.tsv"));
            out.write(summaryTsv.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        storage.addFile(YID, folder, "summary.meta", zip.toByteArray(), System.currentTimeMillis());
        return folder;
    }

    @Test
    public void pickDeviceThenCategoriesStartsTheRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Login.logInPastSetUp();
        PhotoStorage storage = StandInBackupApplication.standIns.storage();
        // Both summary rows share meta uniq_id m1 and parent p1: photo has count 2 and size 3000,
        // movie has count 1 and size 5000.
        seedDevice(storage, "Pixel 8", "uniq_id\tkey\tcount\tsize\tparent_uniq_id\n"
                + "m1\tphoto\t2\t3000\tp1\nm1\tmovie\t1\t5000\tp1\n");

        RestoreMediaDeviceListActivity screen = Robolectric.buildActivity(RestoreMediaDeviceListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview_restore_media_device);
        // Positions below getHeaderViewsCount are headers, so the first device is at that index;
        // the wait ends once at least one item follows the headers.
        Login.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());

        // The counts must come from the summary rows: 2 photos and 1 video.
        BackupItem device = (BackupItem) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("Pixel 8", device.getDeviceName());
        assertEquals(2, device.getPhotoCount());
        assertEquals(1, device.getVideoCount());

        // he picks it: its image and video rows, then the restore of both starts
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent categories = shadowOf(screen).getNextStartedActivity();
        RestoreCategoryActivity category = Robolectric.buildActivity(RestoreCategoryActivity.class, categories).setup().get();
        View start = category.findViewById(R.id.button_restore_start);
        Login.waitFor(() -> start.getVisibility() == View.VISIBLE);
        ViewGroup rows = category.findViewById(R.id.layout_restore_category_choice);
        // There is one row per category in the summary, image and video.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        start.performClick();
        Intent restore = shadowOf(category).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        // With both rows clicked, the types follow row order, and meta_uniq_id is the summary's
        // m1.
        assertArrayEquals(new String[]{"image", "video"}, restore.getStringArrayExtra("data_types"));
        assertEquals("m1", restore.getStringExtra("meta_uniq_id"));
    }
}
