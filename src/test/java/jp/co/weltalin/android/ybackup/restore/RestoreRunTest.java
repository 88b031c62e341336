/*
 * Drives whole restore runs. Each test seeds a device backup in PhotoStorage, opens
 * RestoreActivity with the extras the category screen would send, then runs RestoreService from
 * the intent the screen started. Results are checked in what MediaStoreStandIn recorded. Before
 * each test, setUp installs WorkManager with a synchronous executor, a Wi-Fi connection, a login
 * past set-up, and the provider under MediaStore.AUTHORITY. The cases are: a normal run,
 * confirmation on mobile data, the free-space stop, pause and continue, a stop handled while idle,
 * and a file missing on the server.
 */
package jp.co.weltalin.android.ybackup.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import jp.co.weltalin.android.ybackup.restore.status.RestoreService;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

/** A restore run: RestoreActivity starts RestoreService, which brings the device's files back into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class RestoreRunTest {

    private static final String YID = SignInServer.DEFAULT_YID;

    private Application app;
    private PhotoStorage storage;
    private MediaStoreStandIn media;

    /** MediaStore as the restore writes it: pending rows inserted, written through openFile, then published. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Positions in rows and files line up, and a uri id is position + 1, so id 1 maps to
         * rows.get(0) and cache/media_1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copying the values keeps any later change by the caller out of the recorded row.
            rows.add(new ContentValues(values));
            files.add(new File(RuntimeEnvironment.getApplication().getCacheDir(), "media_" + rows.size()));
            // The id is the list size after adding, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file paired with the uri's id; for mode "w", parseMode includes create and
            // truncate, so the file appears on its first write.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges into the recorded row, so a later IS_PENDING of 0 replaces whatever insert
            // stored.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets an empty cursor with the asked columns, so no existing media is
            // ever found.
            return new MatrixCursor(projection);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // A deleted row is set to null, not removed, so later ids still map to their
            // positions; tests that may delete count only non-null rows.
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Builds an in-memory zip with one UTF-8 entry; zip2 below does the same with two entries in
     * the given order.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    private static byte[] zip2(String name1, String text1, String name2, String text2) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name1));
            out.write(text1.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry(name2));
            out.write(text2.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Wi-Fi is the default connection; the mobile-data test replaces it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Login.logInPastSetUp();
        storage = StandInBackupApplication.standIns.storage();
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The next intent that started RestoreService (other services the app starts are passed over). */
    private Intent startedRestoreService() {
        // The one-element array lets the lambda hand back the intent it found. Each intent read is
        // taken off the queue, so a passed-over intent is gone for later calls.
        Intent[] found = new Intent[1];
        Login.waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (RestoreService.class.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The photo is 11 bytes and the video 12, so the restored files can be told apart by content
     * and length.
     */
    private final byte[] photo = "photo-bytes".getBytes(StandardCharsets.UTF_8);
    private final byte[] video = "video-bytes!".getBytes(StandardCharsets.UTF_8);

    /**
     * A device folder with a.jpg and c.mp4 as a backup leaves it; the summary reports photoSize for the photos,
     * and movie.tsv lists videoId (null: the stored c.mp4). Returns the intent the category screen starts.
     */
    private Intent seedDevice(long photoSize, String videoId) throws Exception {
        // The device folder holds Photos/Photo/a.jpg, Movies/Movie/c.mp4, and meta.zip, whose
        // photo.tsv and movie.tsv list the files by uniq_id. It also holds summary.meta, whose two
        // rows point at meta.zip with the device as parent.
        String folder = storage.find(YID, "/連携サービス").uniqId;
        folder = storage.addFolder(YID, folder, "Yahoo!バックアップ");
        String device = storage.addFolder(YID, folder, "Pixel 8");
        String photos = storage.addFolder(YID, storage.addFolder(YID, device, "Photos"), "Photo");
        String movies = storage.addFolder(YID, storage.addFolder(YID, device, "Movies"), "Movie");
        String a = storage.addFile(YID, photos, "a.jpg", photo, System.currentTimeMillis());
        String c = storage.addFile(YID, movies, "c.mp4", video, System.currentTimeMillis());
        String meta = storage.addFile(YID, device, "meta.zip", zip2(
                "photo.tsv", "uniq_id\tfile_name\talbum_name\n" + a + "\ta.jpg\t\n",
                "movie.tsv", "uniq_id\tfile_name\talbum_name\n" + (videoId == null ? c : videoId) + "\tc.mp4\t\n"),
                System.currentTimeMillis());
        storage.addFile(YID, device, "summary.meta", zip("summary.tsv", "uniq_id\tkey\tcount\tsize\tparent_uniq_id\n"
                + meta + "\tphoto\t1\t" + photoSize + "\t" + device + "\n"
                + meta + "\tmovie\t1\t" + video.length + "\t" + device + "\n"), System.currentTimeMillis());
        // image_size is photoSize, so a test can report a large restore while the stored photo
        // stays 11 bytes.
        return new Intent(app, RestoreActivity.class)
                .putExtra("meta_uniq_id", meta).putExtra("parent_uniq_id", device)
                .putExtra("data_types", new String[]{"image", "video"})
                .putExtra("image_count", 1).putExtra("video_count", 1)
                .putExtra("image_size", photoSize).putExtra("video_size", (long) video.length);
    }

    /** Runs the RestoreService the screen started until the run has ended. */
    private void runService() {
        // startCommand passes flags 0 and start id 1; the wait ends once RestoreService.isRunning
        // reports false.
        Robolectric.buildService(RestoreService.class, startedRestoreService()).create().startCommand(0, 1);
        Login.waitFor(() -> !RestoreService.isRunning());
    }

    @Test
    public void restoreBringsBackThePhotoAndTheVideo() throws Exception {
        Robolectric.buildActivity(RestoreActivity.class, seedDevice(photo.length, null)).setup();
        runService();

        // Two rows, photo first: IS_PENDING 0 shows the photo row was published, and each file
        // holds its own bytes.
        assertEquals(2, media.rows.size());
        assertEquals("a.jpg", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, (int) media.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(photo, Files.readAllBytes(media.files.get(0).toPath()));
        assertArrayEquals(video, Files.readAllBytes(media.files.get(1).toPath()));
    }

    @Test
    public void largeRestoreOnMobileDataAsksFirstAndGoesOnWhenTold() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // 100L << 20 reports 104857600 bytes of photos on a mobile connection, which must bring up
        // the caution dialog.
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, seedDevice(100L << 20, null)).setup().get();
        runService();

        Login.waitFor(() -> caution(screen) != null);
        // Nothing is written before the answer.
        assertEquals(0, media.rows.size());
        ((AlertDialog) caution(screen).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button makes the screen start the service again, and runService picks up
        // that new intent.
        runService();

        assertEquals(2, media.rows.size());
    }

    @Test
    public void notEnoughFreeSpaceStopsBeforeAnyFile() throws Exception {
        // 4 blocks of 4 KiB free on the device
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 4, 4);
        // The photos are reported as 1L << 20 bytes, more than the registered free space, so no
        // row may be inserted.
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, seedDevice(1L << 20, null)).setup().get();
        runService();

        Login.waitFor(() -> caution(screen) != null);
        assertEquals(0, media.rows.size());
        assertTrue(((TextView) caution(screen).getDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.message_pending_device_space_full)));
    }

    @Test
    public void pausedRestoreGoesOnWhenHeContinues() throws Exception {
        Intent start = seedDevice(photo.length, null);
        String video = storage.find(YID, "/連携サービス/Yahoo!バックアップ/Pixel 8/Movies/Movie/c.mp4").uniqId;
        // Holds back the video's download URL request by 3000, so the photo is done while the
        // video still waits, and the pause falls between them.
        storage.delayNext("GET", "/v1/file/" + video + "/download_url", 3000);
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, start).setup().get();
        Robolectric.buildService(RestoreService.class, startedRestoreService()).create().startCommand(0, 1);
        Login.waitFor(() -> media.rows.size() == 1);

        // The footer button pauses the run; the wait needs both the stop dialog shown and the
        // service no longer running.
        screen.findViewById(R.id.button_restore_footer_message).performClick();
        Fragment restore = screen.getSupportFragmentManager().findFragmentByTag("TAG_RESTORE_FRAGMENT");
        Login.waitFor(() -> restore.getParentFragmentManager().findFragmentByTag("tag_restore_stop_dialog") != null
                && !RestoreService.isRunning());
        assertEquals(1, media.rows.size());
        DialogFragment stop = (DialogFragment) restore.getParentFragmentManager().findFragmentByTag("tag_restore_stop_dialog");
        stop.getDialog().findViewById(R.id.button_restore_continue).performClick();
        runService();

        // Only non-null rows are counted, because a deleted row stays in the list as null.
        assertEquals(2, media.rows.stream().filter(row -> row != null).count());
    }

    @Test
    public void stopHandledWhileIdleLeavesAStartQueuedAfterItRunning() throws Exception {
        // The stop intent is sent with no run going and taken first, so it is delivered before the
        // screen's start intent.
        RestoreService.requestStop(app);
        Intent stop = startedRestoreService();
        Robolectric.buildActivity(RestoreActivity.class, seedDevice(photo.length, null)).setup();
        Intent start = startedRestoreService();
        ServiceController<RestoreService> service = Robolectric.buildService(RestoreService.class, stop).create().startCommand(0, 1);
        // After handling the stop, the service has stopped itself, yet isRunning still reports
        // true; the start delivered next must finish a whole run.
        Login.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(RestoreService.isRunning());

        Robolectric.buildService(RestoreService.class, start).create().startCommand(0, 1);
        Login.waitFor(() -> !RestoreService.isRunning());
        assertEquals(2, media.rows.size());
    }

    private static DialogFragment caution(RestoreActivity screen) {
        // Looks up error_dialog through the restore fragment's parent manager; the result is null
        // while no dialog is shown.
        Fragment restore = screen.getSupportFragmentManager().findFragmentByTag("TAG_RESTORE_FRAGMENT");
        return (DialogFragment) restore.getParentFragmentManager().findFragmentByTag("error_dialog");
    }

    @Test
    public void aFileMissingOnTheServerIsCountedAsLost() throws Exception {
        // movie.tsv names "gone", which no stored file has, so only the photo row is written and
        // the failed message must show.
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, seedDevice(photo.length, "gone")).setup().get();
        runService();

        assertEquals(1, media.rows.stream().filter(row -> row != null).count());
        Login.waitFor(() -> screen.findViewById(R.id.layout_restore_top_failed_message).isShown());
    }
}
