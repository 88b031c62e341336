/*
 * Exercises the download service against the storage the application holds and Robolectric's media
 * store. Each test stores files and starts a single or multi download through the service's static
 * starters. runService then builds the service on the last intent the app started for it, handles
 * that intent synchronously and idles the main looper so broadcasts arrive. Checks read back what
 * the run left: media-store inserts and file bytes, the notifications shown and the intents behind
 * their taps, and the storage's request log. Failures are staged with failNext before the run.
 */
package jp.co.weltalin.android.ybackup.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cache.db.ImageFileDao;
import app.database.ImageFilesDatabase;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailActivity;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailFragment;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.notification.RoutingActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download of backed-up files into DCIM/&lt;app name&gt;/ through the media store, with its notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Robolectric gives each test a fresh application, and these fields are read once per test
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhotoStorage storage = StandInBackupApplication.standIns.storage();
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    /**
     * The images collection is where photos are inserted and read back.
     */
    private static final Uri Images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Before
    public void loggedIn() {
        // Every test starts from an account logged in past setup.
        Login.logInPastSetUp();
    }

    /** Runs the service on the intent the app started, as Android would, and delivers its broadcasts. */
    public static DownloadService runService() {
        // Only starts aimed at DownloadService are kept, and the latest one is handled, so a
        // second download in one test runs only its own intent.
        List<Intent> started = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices());
        started.removeIf(i -> !DownloadService.class.getName().equals(i.getComponent().getClassName()));
        // buildIntentService handles the intent on the test thread. Idling the main looper then
        // delivers whatever the service posted there.
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, started.get(started.size() - 1))
                .create().handleIntent().get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void download(String... uniqIds) {
        DownloadService.startMultiDownload(app, new ArrayList<>(Arrays.asList(uniqIds)));
        runService();
    }

    /** The notification with that title, null when none is shown. */
    private Notification shown(int title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // Matching stops at the first notification with that title, so later ones with the
            // same title are not seen.
            if (app.getString(title).contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private Intent tapOf(Notification n) {
        // The saved intent is the one wrapped in the notification's content PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The media-store rows the download inserted, in order. */
    private List<ShadowContentResolver.InsertStatement> inserted() {
        List<ShadowContentResolver.InsertStatement> out = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // Only media-store inserts are kept, in the order the resolver recorded them.
            if (insert.getUri().getAuthority().equals(MediaStore.AUTHORITY)) out.add(insert);
        }
        return out;
    }

    /** The bytes of the media-store file of that name (Robolectric's media provider), null when there is none. */
    private byte[] saved(Uri collection, String name) throws IOException {
        // The row is looked up by display name alone, so one row per name is assumed. When
        // moveToFirst fails there is no such row.
        try (Cursor c = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            if (!c.moveToFirst()) return null;
            // Appending the row id to the collection URI gives the item whose bytes are read.
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(collection, c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    private static String md5(String uniqId) {
        // findFirst().get() throws when no stored entry has that id.
        return StandInBackupApplication.standIns.storage().tree(SignInServer.DEFAULT_YID).stream()
                .filter(e -> e.uniqId.equals(uniqId)).findFirst().get().md5;
    }

    private boolean asked(String uniqId) {
        // True when the storage logged a download-URL request for that file.
        return storage.requests().stream().anyMatch(r -> r.contains("/file/" + uniqId + "/download_url"));
    }

    @Test
    public void downloadSavesThePhotoIntoTheAppsDcimFolder() throws IOException {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());

        DownloadService.startDownload(app, uniqId);
        // The waiting notice is shown as soon as the download is started, before the service runs.
        assertTrue(shown(R.string.notification_download_title_waiting) != null);
        ShadowService service = shadowOf(runService());

        // in the foreground with its progress notice while it ran, no longer after
        assertEquals(106, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped());

        // The first media-store insert carries the file's name and a relative path of DCIM plus
        // the app's full name.
        ContentValues values = inserted().get(0).getContentValues();
        assertEquals("IMG_0001.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/" + app.getString(R.string.app_name_full) + "/",
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The saved bytes must equal the content the storage holds for that id.
        assertArrayEquals(storage.content(SignInServer.DEFAULT_YID, uniqId), saved(Images, "IMG_0001.jpg"));
        assertNull(shown(R.string.notification_download_title_waiting));
        Notification done = shown(R.string.notification_download_title_complete);
        // Tapping the completion notice views the saved item by a URI in the images collection.
        assertEquals(Intent.ACTION_VIEW, tapOf(done).getAction());
        assertTrue(tapOf(done).getData().toString().startsWith(Images + "/"));
    }

    @Test
    public void multiSelectionDownloadSavesPhotosAndVideosUnderOneNotice() {
        String photo = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        String video = stored("VID_0002.mp4", FileType.VIDEO, System.currentTimeMillis());

        download(photo, video);

        // Photos and videos each go to their own collection, inserted in the order the ids were
        // given.
        assertEquals(Images, inserted().get(0).getUri());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserted().get(1).getUri());
        Notification done = shown(R.string.notification_download_title_complete);
        // A run over more than one file leaves the completion notice without text.
        assertNull(text(done));
        // a tap opens the list tab
        assertEquals(RoutingActivity.class.getName(), tapOf(done).getComponent().getClassName());
        // The tap goes through the routing activity, which receives the notice id as an extra.
        assertEquals(117, tapOf(done).getIntExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", -1));
    }

    /** A photo whose copy the backup found on the device (same MD5) is counted as existing, not fetched. */
    @Test
    public void filesAlreadyOnTheDeviceAreNotDownloadedAgain() {
        String onDevice = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        String other = stored("IMG_0002.jpg", FileType.IMAGE, System.currentTimeMillis());
        // The row's digest is set to the stored file's MD5. That match is what makes the file
        // count as already on the device.
        ImageFileDao.ImageFileEntry row = new ImageFileDao.ImageFileEntry();
        row.setPath("/storage/emulated/0/DCIM/Camera/IMG_0001.jpg");
        row.setDigest(md5(onDevice));
        row.setContentUri("content://media/external/images/media/9");
        row.setSize(12);
        row.setModifiedTime(System.currentTimeMillis());
        row.setStatus(1);
        // insert returns the new row id, or -1 on failure, so a positive value confirms the row
        // went in.
        assertTrue(ImageFilesDatabase.getInstance().getWritableDatabase().insert("image_files", null, row.toContentValues()) > 0);

        // A lone file already on the device ends in the skip notice with the duplicate message.
        download(onDevice);
        assertEquals(app.getString(R.string.message_dl_duplicate),
                text(shown(R.string.notification_download_title_skip_exclusion)));

        // With one file present and one new, the run completes with the skip message. Only the new
        // file is inserted, and the present file's URL is never requested.
        download(onDevice, other);
        assertEquals(app.getString(R.string.notification_download_message_skip_exclusion),
                text(shown(R.string.notification_download_title_complete)));
        assertEquals(1, inserted().size());
        assertFalse(asked(onDevice));
    }

    @Test
    public void storageErrorsEndInErrorNotices() {
        String gone = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        String kept = stored("IMG_0002.jpg", FileType.IMAGE, System.currentTimeMillis());
        // The 404 is staged for the first file's URL so that both runs below meet it.
        storage.failNext("GET", "/v1/file/" + gone + "/download_url", 404, "OBJECT_NOT_FOUND", 2);

        download(gone, kept);
        // One failed file among several gives the skip-error notice, while the same failure on a
        // lone file gives the plain error notice.
        assertEquals(app.getString(R.string.notification_download_message_skip_error),
                text(shown(R.string.notification_download_title_skip_error)));

        download(gone);
        assertEquals(app.getString(R.string.notification_download_message_error),
                text(shown(R.string.notification_download_title_error)));
    }

    /** A failed single download leaves no half-made row, tells an open viewer, and its notice leads back to the file. */
    @Test
    public void failedSingleDownloadLeavesNoRowAndLeadsBackToTheFile() throws IOException {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // A server error on the URL request fails this single download.
        storage.failNext("GET", "/v1/file/" + uniqId + "/download_url", 500, "SYSTEM_ERROR", 1);
        List<String> snackbars = new ArrayList<>();
        // Listens for the snackbar broadcast. Its action comes from the detail screen's own intent
        // factory.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                snackbars.add(intent.getStringExtra("jp.co.weltalin.android.ybackup.backup.detail.extra.SNACKBAR_MESSAGE"));
            }
        }, new IntentFilter(BackupItemDetailFragment.createSnackbarIntent("").getAction()));

        DownloadService.startDownload(app, uniqId);
        runService();

        // The insert made before the failure is recorded, but the lookup by name finds no row, so
        // nothing was left saved.
        assertEquals(1, inserted().size());
        assertNull(saved(Images, "IMG_0001.jpg"));
        Intent tap = tapOf(shown(R.string.notification_download_title_error));
        // The error notice's tap carries the notice id and the file's id.
        assertEquals(106, tap.getIntExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", -1));
        assertEquals(uniqId, tap.getStringExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID));
        // Exactly one snackbar broadcast arrives, and it carries the error title.
        assertEquals(Arrays.asList(app.getString(R.string.notification_download_title_error)), snackbars);
    }

    /** An expired session (BOE-12) ends the whole run as download error 101: the other files are not tried. */
    @Test
    public void expiredSessionStopsTheRun() {
        String first = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        String second = stored("IMG_0002.jpg", FileType.IMAGE, System.currentTimeMillis());
        // One staged 401 on the first file is enough, since the second file must never be
        // requested.
        storage.failNext("GET", "/v1/file/" + first + "/download_url", 401, "SESSION_ERROR", 1);

        download(first, second);

        assertFalse(asked(second));
        assertTrue(shown(R.string.notification_download_title_error) != null);
    }

    @Test
    public void cachedOriginalIsCopiedWithoutAskingTheStorage() throws Exception {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // The cache file sits under boxcache/original in the cache dir, named by the file's MD5.
        // The checks below show its bytes are saved and the storage is never asked.
        File cached = new File(app.getCacheDir(), "boxcache/original/" + md5(uniqId));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "opened in the viewer".getBytes());

        download(uniqId);

        assertEquals("opened in the viewer", new String(saved(Images, "IMG_0001.jpg")));
        assertFalse(asked(uniqId));
    }

    /** A live photo is stored as a bundle (zip with manifest.json); the download saves its still and its movie. */
    @Test
    public void livePhotoIsSavedAsItsStillAndItsMovie() throws IOException {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            // The manifest lists the bundle's source paths, and each path names a zip entry
            // holding that part's bytes.
            for (String[] e : new String[][]{{"manifest.json", "{\"source_paths\":[\"IMG_0001.jpg\",\"IMG_0001.mov\"]}"},
                    {"IMG_0001.jpg", "still"}, {"IMG_0001.mov", "movie"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes());
            }
        }
        // The bundle is stored under a multi-file name, and its download must yield two
        // media-store files named after the manifest's paths.
        download(stored("IMG_0001.livephoto.yjmultifile", FileType.IMAGE, 0, bundle.toByteArray()));

        assertEquals("still", new String(saved(Images, "IMG_0001.jpg")));
        // The movie part lands in the video collection, not the images one.
        assertEquals("movie", new String(saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "IMG_0001.mov")));
    }

    /** Legacy external storage: a plain file under a free name, scanned into the media store. */
    @Test
    public void legacyStorageWritesAFileUnderAFreeName() throws Exception {
        // In legacy mode the download is written as a plain file on external storage, as the
        // checks below show.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        File dir = new File(Environment.getExternalStorageDirectory(), DownloadService.getDownloadPath(app));
        dir.mkdirs();
        // A file of the same name already exists, so the download must pick the next free name,
        // with (1) before the extension.
        Files.write(new File(dir, "IMG_0001.jpg").toPath(), new byte[]{1});

        DownloadService.startDownload(app, uniqId);
        runService();

        File saved = new File(dir, "IMG_0001(1).jpg");
        assertArrayEquals(storage.content(SignInServer.DEFAULT_YID, uniqId), Files.readAllBytes(saved.toPath()));
        // The new file's absolute path must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        // On this path the completion tap uses a content URI from the app's file provider rather
        // than a media-store URI.
        assertEquals("jp.co.weltalin.android.ybackup.fileprovider",
                tapOf(shown(R.string.notification_download_title_complete)).getData().getAuthority());
    }
}
