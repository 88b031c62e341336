/*
 * Runs whole backups through BackupTaskWorker for a logged-in account and checks what lands in
 * PhotoStorage. DeviceContent supplies the photos, videos and contacts, and each run's outcome is
 * read back from the work's output data. setUp installs a synchronous WorkManager, so each start
 * call has finished by the time the next line reads result() or looks up stored paths under
 * deviceFolder. Each test changes one input and checks the outcome: network type, upload limit,
 * quota, maximum file size, token expiry, injected storage or sign-in failures, server-load
 * settings, or a cancel during an upload.
 */
package jp.co.weltalin.android.ybackup.backup;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.backup.BackupManager;
import app.backup.BackupStatusPreferences;
import app.backup.BackupTask;
import app.backup2.GlobalConfig;
import app.media.MediaCategory;
import app.permission.MediaPermissionChecker;
import backupdialog.BackupImpossibleDialog;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;
import standin.StaticFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A backup run as BackupTaskWorker does it: from the device's MediaStore and Contacts providers into
 * the account's backup folder on the storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTaskWorkerTest {

    /**
     * Account id passed to every PhotoStorage lookup in these tests.
     */
    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * Lets sizes be written against limits given in megabytes, e.g. 6 * MB = 6291456 bytes.
     */
    private static final int MB = 1024 * 1024;

    private Application app;
    private PhotoStorage storage;
    private DeviceContent device;
    /** The account's device folder: 連携サービス/Yahoo!バックアップ/<device name>. */
    private String deviceFolder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor the enqueued backup runs inline, so each start call returns
        // only after the run has finished and written its output data.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Login.logIn();
        storage = StandInBackupApplication.standIns.storage();
        // Must match the folder chain that photoStoredAndOnTheDevice builds by hand, since both
        // tests compare paths under it.
        deviceFolder = "/連携サービス/Yahoo!バックアップ/" + BackupManager.deviceName();
        // Grants every permission the checker lists as required, so the run can read media and
        // contacts.
        shadowOf(app).grantPermissions(new MediaPermissionChecker(app).getAllRequiredPermissions());
        // the user has answered the restore-contacts question, and backs up videos too
        GlobalConfig.getInstance(app).setConfirmRestoreVcf(false);
        GlobalConfig.getInstance(app).setRegularBackupTarget("video", true);
        // Wi-Fi by default, so mobile-data settings only matter in the tests that switch to
        // TYPE_MOBILE.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Registers new providers for each test; each test then adds only the content it needs.
        device = DeviceContent.install();
    }

    @Test
    public void userStartedBackupStoresPhotosVideoAndContacts() {
        // Distinct seeds give each file distinct bytes, and the sizes are checked again after the
        // upload.
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addPhoto("b.jpg", DeviceContent.bytes(2000, 2));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));
        device.addContact("k1", "Taro Yamada");

        BackupTaskWorker.startBackupByUserStart(app);

        // If the run did not succeed, the cast throws ClassCastException, and that fails the test.
        BackupTask.Result.Success result = (BackupTask.Result.Success) result();
        assertEquals(2, result.getTotalCount().getCount().get(MediaCategory.IMAGE).getBackedUpCount());
        assertEquals(1, result.getTotalCount().getCount().get(MediaCategory.VIDEO).getBackedUpCount());
        assertEquals(1, result.getTotalCount().getCount().get(MediaCategory.ADDRESS_BOOK).getBackedUpCount());
        assertEquals(1000, stored("/Photos/Photo/a.jpg").size);
        assertEquals(2000, stored("/Photos/Photo/b.jpg").size);
        assertEquals(3000, stored("/Movies/Movie/c.mp4").size);
        // All contacts go into one addressbook.vcf; its bytes are decoded as UTF-8 and must hold
        // the FN line that addContact wrote.
        String vcf = new String(storage.content(YID, stored("/AddressBooks/AddressBook/addressbook.vcf").uniqId),
                StandardCharsets.UTF_8);
        assertTrue(vcf, vcf.contains("FN:Taro Yamada"));
        assertNotNull(stored("/summary.meta"));
        assertNotNull(stored("/categories.meta"));
    }

    @Test
    public void filesAlreadyStoredAreNotUploadedAgain() {
        photoStoredAndOnTheDevice();
        device.addPhoto("b.jpg", DeviceContent.bytes(2000, 2));

        BackupTaskWorker.startBackupByUserStart(app);

        BackupTask.Result.Success result = (BackupTask.Result.Success) result();
        // The total counts both photos as backed up, but the complete count is 1 here and 0 on the
        // second run, so it counts only files uploaded in that run.
        assertEquals(2, result.getTotalCount().getCount().get(MediaCategory.IMAGE).getBackedUpCount());
        assertEquals(1, result.getCompleteCount().getCount(MediaCategory.IMAGE, 0));
        assertNotNull(stored("/Photos/Photo/b.jpg"));

        BackupTaskWorker.startBackupByUserStart(app);

        assertEquals(0, ((BackupTask.Result.Success) result()).getCompleteCount().getCount(MediaCategory.IMAGE, 0));
        // Exactly two entries in the photo folder after the second run means neither photo was
        // stored twice.
        long photos = storage.tree(YID).stream().filter(e -> e.path.startsWith(deviceFolder + "/Photos/Photo/")).count();
        assertEquals(2, photos);
    }

    @Test
    public void aFailedListingOfTheStoredPhotosDoesNotUploadThemAgain() {
        String folder = photoStoredAndOnTheDevice();
        // the storage fails once to list the photos already stored
        storage.failNext("GET", "/v1/files/" + folder, 500, "SYSTEM_ERROR", 1);

        // The first run hits the failed listing and the second runs normally; ending with one
        // entry shows that neither run stored a.jpg again.
        BackupTaskWorker.startBackupByUserStart(app);
        BackupTaskWorker.startBackupByUserStart(app);

        long photos = storage.tree(YID).stream().filter(e -> e.path.startsWith(deviceFolder + "/Photos/Photo/")).count();
        // The storage dump is the assertion message, so a failure shows the whole tree.
        assertEquals(storage.dump(YID), 1, photos);
    }

    /** a.jpg both on the device and already in this device's photo folder; returns that folder's id */
    private String photoStoredAndOnTheDevice() {
        // Each addFolder returns the new folder's id, which becomes the parent of the next one, so
        // the loop ends at the device's Photos/Photo folder.
        String folder = storage.find(YID, "/連携サービス").uniqId;
        for (String name : new String[]{"Yahoo!バックアップ", BackupManager.deviceName(), "Photos", "Photo"}) {
            folder = storage.addFolder(YID, folder, name);
        }
        // Same size and seed as the device copy, so the stored file and the local one have
        // identical bytes.
        storage.addFile(YID, folder, "a.jpg", DeviceContent.bytes(1000, 1), System.currentTimeMillis());
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        return folder;
    }

    @Test
    public void mobileUploadLimitStopsTheRunUntilForced() {
        // On mobile data with a 10 MB limit, the 6 MB photo fits but photo plus video is 12 MB, so
        // the video is left out and the run ends as LimitedSuccess.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        GlobalConfig.getInstance(app).setMobileUploadLimitMb(10);
        device.addPhoto("a.jpg", DeviceContent.bytes(6 * MB, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(6 * MB, 3));

        BackupTaskWorker.startBackupByUserStart(app);

        BackupTask.Result.LimitedSuccess limited = (BackupTask.Result.LimitedSuccess) result();
        assertEquals(BackupTask.Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT, limited.getFinishedState());
        assertNotNull(stored("/Photos/Photo/a.jpg"));
        assertNull(storage.find(YID, deviceFolder + "/Movies/Movie/c.mp4"));

        // The forced start goes past the limit, and the video left behind is uploaded.
        BackupTaskWorker.startForceBackupOnUploadLimit(app, false);

        assertTrue(result() instanceof BackupTask.Result.Success);
        assertNotNull(stored("/Movies/Movie/c.mp4"));
    }

    @Test
    public void wifiOnlyBackupDoesNotRunOnMobileData() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi-only is set while the network is mobile, so the run fails with code 4 and uploads
        // nothing.
        GlobalConfig.getInstance(app).setRegularBackupWifiOnly(true);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));

        BackupTaskWorker.startBackupByUserStart(app);

        assertEquals(4, ((BackupTask.Result.Failure) result()).getErrorCode());
        assertNull(storage.find(YID, deviceFolder + "/Photos/Photo/a.jpg"));
    }

    @Test
    public void fullStorageEndsTheRunWithQuotaOver() {
        // The quota is set to 8 MB before a 4 MB photo is backed up; the run is expected to fail
        // with code 302 and store nothing.
        storage.setQuota(YID, 8 * MB);
        device.addPhoto("a.jpg", DeviceContent.bytes(4 * MB, 1));

        BackupTaskWorker.startBackupByUserStart(app);

        assertEquals(302, ((BackupTask.Result.Failure) result()).getErrorCode());
        assertNull(storage.find(YID, deviceFolder + "/Photos/Photo/a.jpg"));
    }

    @Test
    public void accessTokenExpiringMidRunIsRefreshed() {
        SignInServer signIn = StandInBackupApplication.signIn;
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));
        // Tokens expire at the moment the app opens c.mp4 to upload it, so later requests in the
        // same run must get a new token for the video to be stored.
        device.onUpload("c.mp4", signIn::expireAccessTokens);

        BackupTaskWorker.startBackupByUserStart(app);

        assertTrue(result() instanceof BackupTask.Result.Success);
        assertNotNull(stored("/Movies/Movie/c.mp4"));
    }

    @Test
    public void failedTokenRefreshAsksForATokenUpdate() {
        // The token is already expired and the next 20 token requests fail with 500, so no refresh
        // can succeed during the run.
        StandInBackupApplication.signIn.expireAccessTokens();
        StandInBackupApplication.signIn.failNext(SignInServer.TOKEN, 500, 20);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));

        BackupTaskWorker.startBackupByUserStart(app);

        assertEquals(205, ((BackupTask.Result.Failure) result()).getErrorCode());
        // Besides failure code 205, the run must post the notification with id 111.
        assertNotNull(shadowOf(notifications()).getNotification(111));
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        // the run on WorkManager's own threads, so that the cancel reaches it while it uploads
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));
        CountDownLatch cancelled = new CountDownLatch(1);
        // Runs on the worker's thread inside openFile. It asks for the stop, then spins until
        // WorkManager reports CANCELLED, so the upload of a.jpg only continues after the cancel is
        // recorded.
        device.onUpload("a.jpg", () -> {
            BackupTaskWorker.stopBackup(app, true, false);
            while (workInfo().getState() != WorkInfo.State.CANCELLED) {
                Thread.yield();
            }
            cancelled.countDown();
        });

        BackupTaskWorker.startBackupByUserStart(app);
        // After the cancel, a further second passes, giving any upload still under way time to
        // land before checking that c.mp4 is absent.
        Login.waitFor(() -> cancelled.getCount() == 0);
        long settled = System.currentTimeMillis() + 1000;
        Login.waitFor(() -> System.currentTimeMillis() > settled);

        assertNull(storage.find(YID, deviceFolder + "/Movies/Movie/c.mp4"));
        // The cancel must also leave the user-cancel flag set in BackupStatusPreferences.
        assertTrue(new BackupStatusPreferences(app).isUserCancel());
    }

    @Test
    public void fileTooLargeForTheStorageIsListedAsBackupImpossible() {
        // With a 2000-byte maximum, the 1000-byte photo fits and the 3000-byte video does not: the
        // run still succeeds, the video's backed-up count is 0 and the too-large flag is set.
        storage.setMaxFileSize(2000);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));

        BackupTaskWorker.startBackupByUserStart(app);

        BackupTask.Result.Success result = (BackupTask.Result.Success) result();
        assertTrue(result.getTooLargeFilesExist());
        assertEquals(0, result.getTotalCount().getCount().get(MediaCategory.VIDEO).getBackedUpCount());

        // the dialog that the "backup impossible" notification leads to lists the video
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new BackupImpossibleDialog().show(host.getSupportFragmentManager(), "impossible");
        // Polls until the dialog's list has an adapter holding exactly one item, the video.
        Login.waitFor(() -> {
            RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
    }

    @Test
    public void serverLoadHoldsTheRunUntilForced() {
        StaticFiles files = StandInBackupApplication.standIns.files();
        // One item with start_hour 0, end_hour 23 and threshold ratio 0; with this device's draw
        // fixed at 50, the run ends with code 502.
        files.put(StaticFiles.SERVER_LOAD, "{\"info\":{\"id\":\"load\",\"dialog\":{\"show\":true}},\"items\":[{"
                + "\"dialog\":{\"title\":\"Busy\",\"message\":\"Busy\",\"type\":1},"
                + "\"limit\":{\"start_hour\":0,\"end_hour\":23},\"threshold\":{\"ratio\":0}}]}");
        // this device's draw against the ratio (0..99), kept for six hours
        GlobalConfig.getInstance(app).setThresholdRandom(50);
        // Stamping the draw with the current time keeps it inside its window, so the run uses 50
        // and does not draw again.
        GlobalConfig.getInstance(app).setThresholdRandomTime(System.currentTimeMillis());
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));

        BackupTaskWorker.startBackupByUserStart(app);

        assertEquals(502, ((BackupTask.Result.Failure) result()).getErrorCode());

        // The forced start runs despite the load setting and uploads the photo.
        BackupTaskWorker.startForceBackupOnServerLoad(app);

        assertTrue(result() instanceof BackupTask.Result.Success);
        assertNotNull(stored("/Photos/Photo/a.jpg"));
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type, e.g.
     * TYPE_WIFI or TYPE_MOBILE.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the backup worker's unique-work entries and takes the last one as the latest run; any
     * failure of the future becomes an AssertionError, so callers need no throws clause.
     */
    private WorkInfo workInfo() {
        try {
            List<WorkInfo> infos = new ArrayList<>(WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork("BackupTaskWorkerOneTimeWorkRequest").get());
            return infos.get(infos.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The result of the last run, as the status screen reads it from the work's output. */
    private BackupTask.Result result() {
        return BackupTaskWorker.convertDataToResult(app, workInfo().getOutputData());
    }

    /**
     * Asserts that the path exists, with the storage dump as the message, and that the entry is
     * not in the trash.
     */
    private PhotoStorage.Entry stored(String pathInDeviceFolder) {
        PhotoStorage.Entry entry = storage.find(YID, deviceFolder + pathInDeviceFolder);
        assertNotNull(deviceFolder + pathInDeviceFolder + " in\n" + storage.dump(YID), entry);
        assertFalse(entry.trashed);
        return entry;
    }
}
