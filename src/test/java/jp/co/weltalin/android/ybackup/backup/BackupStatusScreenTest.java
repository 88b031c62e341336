/*
 * Drives the Backup tab of MainActivity through whole backup runs. Each test prepares device
 * content, permissions, network and the PhotoStorage, SignInServer and StaticFiles objects of
 * StandInBackupApplication, opens the app through its launch intent, and waits for the unique work
 * BackupTaskWorkerOneTimeWorkRequest to finish with an expected footer message. It then presses
 * buttons and checks the activity that was started. open records the latest run in previousRun, so
 * awaitFooter accepts only a newer run, and awaitFooter then moves previousRun on, so each open
 * and awaitFooter pair waits for the next run. Workers run synchronously unless a test must watch
 * a run in progress.
 */
package jp.co.weltalin.android.ybackup.backup;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import app.backup.BackupManager;
import app.backup2.GlobalConfig;
import app.backup2.ServiceInfoPreference;
import app.permission.MediaPermissionChecker;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.serviceinfo.ServiceInfoActivity;
import jp.co.weltalin.android.ybackup.settings.SettingsTopActivity;
import jp.co.weltalin.android.ybackup.setup.boxactivation.BoxActivationActivity;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.android.ybackup.view.BackupProgressView;
import standin.PhotoStorage;
import standin.SignInServer;
import standin.StaticFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Backup tab of the main screen (BackupStatusFragment) while BackupTaskWorker runs against the stand-ins: the
 * progress ring, the file being uploaded, the result counts, and the footer message and button of each state.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupStatusScreenTest {

    /**
     * The default account of SignInServer; every storage lookup and account-state change in these
     * tests uses it.
     */
    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * Bytes in a megabyte as 1024 × 1024, so 6 * MB is 6,291,456 bytes.
     */
    private static final int MB = 1024 * 1024;

    private Application app;
    private PhotoStorage storage;
    private DeviceContent device;
    /**
     * Kept across open calls so the previous MainActivity is paused, stopped and destroyed before
     * the next one is built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root view of the fragment tagged "section:BACKUP" in the current MainActivity; each open
     * replaces it, so views looked up earlier belong to the old activity.
     */
    private View screen;
    /** The backup run that the screen found when it opened. */
    private UUID previousRun;

    /**
     * Runs before each test: WorkManager is set up first, then the login, configuration, network
     * and device content every test starts from.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the workers run at once on the thread that starts them (see workersOnTheirOwnThreads)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Login.logInPastSetUp();
        storage = StandInBackupApplication.standIns.storage();
        GlobalConfig config = GlobalConfig.peekInstance();
        // Videos are backup targets unless a test turns targets off, so added c.mp4 files are
        // counted and uploaded.
        config.setRegularBackupTarget("video", true);
        // Wi-Fi is the default connection; the mobile-data tests switch with
        // setNetwork(ConnectivityManager.TYPE_MOBILE).
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Installed after the network; each test then adds its own contacts, photos and videos.
        device = DeviceContent.install();
    }

    @Test
    public void backupOnOpeningShowsItsProgressAndResult() {
        // The screen must be read while b.jpg is held, and with the synchronous executor of setUp
        // the blocked worker would hold the test thread itself.
        workersOnTheirOwnThreads();
        grantPermissions();
        device.addContact("k1", "Taro Yamada");
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addPhoto("b.jpg", DeviceContent.bytes(2000, 2));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));
        // The returned latch keeps b.jpg's upload blocked, so the run stops at a known point.
        CountDownLatch release = holdUploadOf("b.jpg");

        openBackupTab();
        // the contacts and a.jpg of four items are stored
        Login.waitFor(() -> ring().equals("RUNNING 50")
                && text(R.id.text_item_status).equals(app.getString(R.string.fragment_backup_item_status_uploading_image)));
        assertEquals(SignInServer.DEFAULT_NICKNAME, text(R.id.text_yahoo_japan_nickname));
        assertEquals(app.getString(R.string.message_bracket_yahoo_id, YID), text(R.id.text_yahoo_japan_id));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_backup_footer_progress).getVisibility());
        // The tab badge counts items not yet backed up: b.jpg and c.mp4, so 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.badge_backup)).getText().toString());
        // Lets the held upload and then c.mp4 go on, so the run can finish.
        release.countDown();

        awaitFooter(R.string.fragment_backup_footer_message_finished);
        // After the run the ring stays in its RUNNING state at 100.
        assertEquals("RUNNING 100", ring());
        assertEquals(View.GONE, screen.findViewById(R.id.button_backup_footer_message).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_backup_on_finish_count_container).getVisibility());
        assertEquals(app.getString(R.string.complete), text(R.id.text_backup_on_finish_count_addressbook));
        // a.jpg and b.jpg make 2 images; c.mp4 is the one video.
        assertEquals(app.getString(R.string.message_simple_image_count_format, 2), text(R.id.text_backup_on_finish_count_image));
        assertEquals(app.getString(R.string.message_simple_video_count_format, 1), text(R.id.text_backup_on_finish_count_video));
        // With nothing left to back up, the badge is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.badge_backup).getVisibility());
    }

    @Test
    public void cancelledBackupPausesUntilTheUserGoesOn() {
        // A run must be in flight for the cancel button to act on, so workers get their own
        // threads.
        workersOnTheirOwnThreads();
        grantPermissions();
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addPhoto("b.jpg", DeviceContent.bytes(2000, 2));
        device.addPhoto("c.jpg", DeviceContent.bytes(3000, 3));
        CountDownLatch release = holdUploadOf("b.jpg");
        openBackupTab();
        // Waits until the worker has reached b.jpg and blocks in its upload hook, so the cancel
        // lands mid-run after a.jpg.
        Login.waitFor(() -> held);

        screen.findViewById(R.id.button_cancel_backup).performClick();
        // WorkManager hands the cancel to the worker on its own thread
        Login.waitFor(() -> lastRun().getState() == WorkInfo.State.CANCELLED);
        // Released only once the run is CANCELLED, so the cancel is in place before the worker
        // leaves b.jpg.
        release.countDown();
        awaitFooter(R.string.fragment_backup_footer_message_pause);
        assertEquals(app.getString(R.string.fragment_backup_status_pause), text(R.id.text_total_status));
        // the file in flight may still arrive, the next one is not sent
        String photos = "/連携サービス/Yahoo!バックアップ/" + BackupManager.deviceName() + "/Photos/Photo/";
        assertNull(storage.find(YID, photos + "c.jpg"));

        // Retry starts a new run, which then stores the remaining c.jpg.
        clickFooterButton(R.string.fragment_backup_footer_button_retry);
        awaitFooter(R.string.fragment_backup_footer_message_finished);
        assertNotNull(storage.find(YID, photos + "c.jpg"));
    }

    /** Files too large for the storage are listed after the backup, and first thing when the user comes from the notice. */
    @Test
    public void tooLargeFilesAreShownAfterTheBackupAndFromTheNotice() {
        grantPermissions();
        // Files above 2000 bytes are refused: a.jpg (1000) is stored, while c.mp4 (3000) is too
        // large and goes into the list.
        storage.setMaxFileSize(2000);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(3000, 3));
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_finished);
        // The list of files that could not be backed up, shown once the run has ended.
        Dialog impossible = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_impossible_dialog")).getDialog();
        assertTrue(impossible.isShowing());
        impossible.findViewById(R.id.button_close).performClick();
        Login.idle();

        // the notification's tap (RoutingActivity): the list first, the backup once it is closed
        UUID finished = lastRun().getId();
        open(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.BACKUP_TAB)
                .putExtra("is_backup_impossible", true));
        impossible = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_impossible_dialog")).getDialog();
        assertTrue(impossible.isShowing());
        assertEquals(finished, lastRun().getId());
        impossible.findViewById(R.id.button_close).performClick();
        // Closing the list starts a new run, which awaitFooter needs because previousRun is the
        // finished one.
        awaitFooter(R.string.fragment_backup_footer_message_finished);
    }

    /** Settings from the header, and the backup targets from a finished backup's counts or from the settings-off footer. */
    @Test
    public void screenOpensSettingsAtTheRightPlace() {
        grantPermissions();
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_finished);

        screen.findViewById(R.id.button_settings_top).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsTopActivity.class.getName(), settings.getComponent().getClassName());
        // From the header, settings open at the top, with no scroll extra.
        assertNull(settings.getStringExtra("key_scroll_position"));
        // The counts of a finished backup open the settings scrolled to the backup targets.
        screen.findViewById(R.id.layout_backup_on_finish_count_tap_container).performClick();
        assertEquals("SCROLL_POSITION_BACKUP_TARGET", shadowOf(main).getNextStartedActivity().getStringExtra("key_scroll_position"));

        GlobalConfig config = GlobalConfig.peekInstance();
        // With contacts, images and videos all off, a run still happens and ends on the
        // settings-off footer.
        for (String type : new String[]{"vcf", "image", "video"}) {
            config.setRegularBackupTarget(type, false);
        }
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_settings_off);
        clickFooterButton(R.string.fragment_backup_footer_button_settings_off);
        assertEquals("SCROLL_POSITION_BACKUP_TARGET", shadowOf(main).getNextStartedActivity().getStringExtra("key_scroll_position"));
    }

    /** Without media access the footer asks for it: once more if Android may still ask, else in the app's details. */
    @Test
    public void missingPermissionsAreAskedForAndTheBackupGoesOn() {
        // The media permissions MediaPermissionChecker requires; none are granted yet in this
        // test.
        String[] permissions = new MediaPermissionChecker(app).getAllRequiredPermissions();
        for (String permission : permissions) {
            // A rationale may be shown, so Android still lets the app ask again, and the footer
            // button requests the permissions directly.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_permissions_off);

        clickFooterButton(R.string.fragment_backup_footer_button_permissions_off);
        // The footer button asks for the permissions with request code 2.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        grantPermissions();
        // The result is delivered by hand with the same code 2 and every entry granted, after
        // which the backup runs to its end.
        main.onRequestPermissionsResult(2, permissions, granted(permissions.length));
        awaitFooter(R.string.fragment_backup_footer_message_finished);

        // denied for good: only the app's details in the system settings can grant it now
        shadowOf(app).denyPermissions(permissions);
        for (String permission : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_permissions_off);
        clickFooterButton(R.string.fragment_backup_footer_button_permissions_off);
        // The notice dialog comes first; its positive button opens the app's details page in the
        // system settings.
        click(dialog("notice_dialog"), DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        grantPermissions();
        // Permissions granted meanwhile are enough: the footer reaches finished although the
        // details page returns RESULT_CANCELED.
        shadowOf(main).receiveResult(details, Activity.RESULT_CANCELED, null);
        awaitFooter(R.string.fragment_backup_footer_message_finished);
    }

    @Test
    public void accountStatesLeadToActivationAndLogin() {
        grantPermissions();
        // An account without the storage service: the footer offers activation.
        storage.setUserState(YID, PhotoStorage.NOT_SERVICE_USER);
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_not_ybox_user);
        clickFooterButton(R.string.fragment_backup_footer_button_not_ybox_user);
        Intent activation = shadowOf(main).getNextStartedActivity();
        assertEquals(BoxActivationActivity.class.getName(), activation.getComponent().getClassName());
        // registered again, with contacts stored earlier: the user is asked about restoring them first
        GlobalConfig.peekInstance().setConfirmRestoreVcf(true);
        // An OK from activation with setConfirmRestoreVcf(true) starts RestoreVcfActivity and
        // finishes MainActivity.
        shadowOf(main).receiveResult(activation, Activity.RESULT_OK, null);
        assertEquals(RestoreVcfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        GlobalConfig.peekInstance().setConfirmRestoreVcf(false);

        // A suspended account: the footer leads to login.
        storage.setUserState(YID, PhotoStorage.SUSPENDED);
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_suspend_user);
        clickFooterButton(R.string.fragment_backup_footer_button_suspend_user);
        assertEquals(AccountActionActivity.ACTION_LOGIN, shadowOf(main).getNextStartedActivity().getAction());

        // the login can no longer be renewed
        storage.setUserState(YID, PhotoStorage.SERVICE_USER);
        // Back to a normal, unsuspended account, so only the failed renewal below decides the
        // footer.
        storage.setSuspended(YID, false);
        StandInBackupApplication.signIn.expireAccessTokens();
        // Token requests are made to fail with status 500, so the expired tokens cannot be
        // renewed.
        StandInBackupApplication.signIn.failNext(SignInServer.TOKEN, 500, 20);
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_login_expired);
        clickFooterButton(R.string.fragment_backup_footer_button_login_expired);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActionActivity.ACTION_LOGIN, login.getAction());
        // logged in again: the backup starts anew
        UUID failed = lastRun().getId();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        // Only a new run that has finished is required here, whatever footer it ends with.
        Login.waitFor(() -> !lastRun().getId().equals(failed) && lastRun().getState().isFinished());
    }

    /** The user deleted the account's backup folders on the storage: the run asks to recreate its destination. */
    @Test
    public void missingDestinationFolderAsksToRecreateIt() {
        grantPermissions();
        // Moves to trash the first folder of the backup path, the one the photos path in
        // cancelledBackupPausesUntilTheUserGoesOn starts with.
        storage.moveToTrash(YID, storage.find(YID, "/連携サービス").uniqId);
        openBackupTab();
        // The run's error dialog names the missing folder; its negative button is pressed, and the
        // run then ends paused.
        AlertDialog missing = dialog("error_dialog");
        assertTrue(texts(missing).contains(app.getString(R.string.dialog_backup_error_space_not_exists_message)));
        click(missing, DialogInterface.BUTTON_NEGATIVE);

        awaitFooter(R.string.fragment_backup_footer_message_space_not_exists);
        assertEquals(app.getString(R.string.fragment_backup_status_pause), text(R.id.text_total_status));
        // clickFooterButton itself checks that the button is visible and carries the
        // space-not-exists label.
        clickFooterButton(R.string.fragment_backup_footer_button_space_not_exists);
    }

    @Test
    public void fullStorageOffersTheBackupPlan() {
        grantPermissions();
        // A quota of 1000 bytes against a 2000-byte photo: the upload cannot fit.
        storage.setQuota(YID, 1000);
        device.addPhoto("a.jpg", DeviceContent.bytes(2000, 1));
        openBackupTab();

        awaitFooter(R.string.fragment_backup_footer_message_quota_over);
        // Without the plan, the button offers the purchase and opens SubscriptionActivity.
        clickFooterButton(R.string.fragment_backup_footer_button_subscription_purchase);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullStorageOfAPlanUserOpensTheStorageSettings() {
        grantPermissions();
        // A member of the android_backup plan gets the same footer message but a button that opens
        // settings at the storage part.
        storage.setMember(YID, "android_backup", true);
        storage.setQuota(YID, 1000);
        device.addPhoto("a.jpg", DeviceContent.bytes(2000, 1));
        openBackupTab();

        awaitFooter(R.string.fragment_backup_footer_message_quota_over);
        clickFooterButton(R.string.fragment_backup_footer_button_quota_over);
        assertEquals("SCROLL_POSITION_STORAGE", shadowOf(main).getNextStartedActivity().getStringExtra("key_scroll_position"));
    }

    /** The notice named in the server-load info; a type 2 notice offers no way past it. */
    @Test
    public void serverLoadShowsItsNoticeUntilTheUserGoesOn() {
        grantPermissions();
        StaticFiles files = StandInBackupApplication.standIns.files();
        // A type 2 notice first; its window and ratio come from serverLoad.
        files.put(StaticFiles.SERVER_LOAD, serverLoad(2));
        // this device's draw against the ratio (0..99), kept for six hours
        GlobalConfig.peekInstance().setThresholdRandom(50);
        // Drawn just now, so the kept draw is still inside its time and is reused.
        GlobalConfig.peekInstance().setThresholdRandomTime(System.currentTimeMillis());
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_server_load);
        // The dialog shows the message of the server-load file.
        assertTrue(texts(dialog("tag_server_load_dialog")).contains("The server is busy."));
        // A type 2 notice leaves no footer button, so the user cannot go on.
        assertEquals(View.GONE, screen.findViewById(R.id.button_backup_footer_message).getVisibility());

        // A type 1 version of the same notice replaces the file.
        files.put(StaticFiles.SERVER_LOAD, serverLoad(1));
        // a newer file than the one the app keeps
        files.setLastModified(StaticFiles.SERVER_LOAD, System.currentTimeMillis() + 10_000);
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_server_load);
        // Type 1 gives a retry button, and retrying gets past the notice to a finished run.
        clickFooterButton(R.string.fragment_backup_footer_button_retry);
        awaitFooter(R.string.fragment_backup_footer_message_finished);
    }

    @Test
    public void mobileUploadLimitStopsUntilTheUserGoesOn() {
        grantPermissions();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A 10 MB limit on mobile data: a.jpg (6 MB) fits, but a.jpg plus c.mp4 make 12 MB, so one
        // item is left and the badge shows 1.
        GlobalConfig.peekInstance().setMobileUploadLimitMb(10);
        device.addPhoto("a.jpg", DeviceContent.bytes(6 * MB, 1));
        device.addVideo("c.mp4", DeviceContent.bytes(6 * MB, 3));
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_limit_over);
        assertEquals("1", ((TextView) main.findViewById(R.id.badge_backup)).getText().toString());

        clickFooterButton(R.string.fragment_backup_footer_button_limit_over);
        // The restart dialog explains the restart; its positive button goes on past the limit to a
        // finished run.
        AlertDialog restart = dialog("MOBILE_LIMIT_RESTART");
        assertTrue(texts(restart).contains(app.getString(R.string.dialog_backup_restart_hint)));
        click(restart, DialogInterface.BUTTON_POSITIVE);
        awaitFooter(R.string.fragment_backup_footer_message_finished);
        assertEquals(View.GONE, main.findViewById(R.id.badge_backup).getVisibility());
    }

    /** An unlimited plan's upload cap: a dialog and a footer that lead to the help article. */
    @Test
    public void capLimitLeadsToItsHelp() {
        grantPermissions();
        storage.setUnlimited(YID, 500, 3600);
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_cap_limit_exceeded);
        // The cap dialog comes with the footer; its positive button is pressed before the footer
        // button is tried.
        AlertDialog cap = dialog("error_dialog");
        assertTrue(texts(cap).contains(app.getString(R.string.dialog_backup_error_cap_limit_exceeded_message)));
        click(cap, DialogInterface.BUTTON_POSITIVE);

        clickFooterButton(R.string.fragment_backup_footer_button_here_for_details);
        // The footer button opens the help article as an ACTION_VIEW intent.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://support.example/article/cap-limit", help.getDataString());
    }

    /** A Wi-Fi-only backup on mobile data waits for Wi-Fi, and says why once a day. */
    @Test
    public void wifiOnlyBackupWaitsAndTellsOnceADay() {
        grantPermissions();
        GlobalConfig.peekInstance().setRegularBackupWifiOnly(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        openBackupTab();
        // Waiting for Wi-Fi leaves no footer button.
        awaitFooter(R.string.fragment_backup_footer_message_waiting_connection_wifi);
        assertEquals(View.GONE, screen.findViewById(R.id.button_backup_footer_message).getVisibility());
        AlertDialog notice = dialog("error_dialog");
        assertTrue(texts(notice).contains(app.getString(R.string.message_pending_network_not_wifi)));
        // The notice's negative button opens settings at the automatic backup part.
        click(notice, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("SCROLL_POSITION_AUTO_BACKUP", shadowOf(main).getNextStartedActivity().getStringExtra("key_scroll_position"));

        // Opened again the same day, the run ends waiting the same way, but no notice dialog comes
        // up.
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_waiting_connection_wifi);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("error_dialog"));
    }

    @Test
    public void maintenanceAndNetworkErrorsShowTheirDialogs() {
        grantPermissions();
        device.addPhoto("a.jpg", DeviceContent.bytes(1000, 1));
        storage.setMaintenance(true);
        openBackupTab();
        // Maintenance ends the run on the pending footer, with the maintenance dialog.
        awaitFooter(R.string.fragment_backup_footer_message_pending_open_help);
        AlertDialog maintenance = dialog("error_dialog");
        assertTrue(texts(maintenance).contains(app.getString(R.string.message_for_maintenance)));
        // Its positive button opens the maintenance notice page.
        click(maintenance, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://info.example/notice/index.html", shadowOf(main).getNextStartedActivity().getDataString());

        storage.setMaintenance(false);
        // a redirect the client does not follow is a network error
        storage.failNext("POST", "/v2/file/upload", 302, "MOVED", 1);
        openBackupTab();
        awaitFooter(R.string.fragment_backup_footer_message_pending_open_help);
        assertTrue(texts(dialog("error_dialog")).contains(app.getString(R.string.message_network_error)));
        // Retry after the one failed upload leads to a finished run.
        clickFooterButton(R.string.fragment_backup_footer_button_retry);
        awaitFooter(R.string.fragment_backup_footer_message_finished);
    }

    /** The header's badge marks notices the user has not read yet. */
    @Test
    public void noticeBadgeShowsUntilTheNoticesAreRead() {
        grantPermissions();
        openBackupTab();
        View badge = screen.findViewById(R.id.image_badge_service_info);
        // The badge appears once the unread notices have been loaded.
        Login.waitFor(() -> badge.getVisibility() == View.VISIBLE);

        // the notices screen, read to its newest notice; back on the main screen
        Login.open(new Intent(app, ServiceInfoActivity.class));
        // Reading up to the newest notice stores its date in ServiceInfoPreference, which this
        // wait polls.
        Login.waitFor(() -> new ServiceInfoPreference(app).getLatestArticleDatetime() > 0);
        // Pause and resume bring MainActivity back to the front as after leaving the notices
        // screen; the badge is then gone.
        controller.pause().resume();

        assertEquals(View.GONE, badge.getVisibility());
    }

    /** A notice whose date the app cannot read is listed without a date. */
    @Test
    public void noticeWithAnUnreadableDateIsStillListed() {
        // The only notice in the service-info file; its date is the part the app cannot read.
        StandInBackupApplication.standIns.files().put(StaticFiles.SERVICE_INFO, "{\"infoList\":[{\"title\":\"Notice\","
                + "\"date\":\"2026/12/01 10:00\",\"infoType\":1,\"articleUrl\":\"https://www.portal.example/info/n.html\","
                + "\"targetUsers\":[0]}]}");

        View item = Login.open(new Intent(app, ServiceInfoActivity.class)).findViewById(R.id.view_service_info_item1);
        Login.waitFor(() -> ((TextView) item.findViewById(R.id.text_service_info_title)).getText().toString().equals("Notice"));

        // The date field shows "---" instead of a date.
        assertEquals("---", ((TextView) item.findViewById(R.id.text_service_info_date)).getText().toString());
    }

    /** The backup on WorkManager's own threads, as on a device, so that the screen sees it run. */
    private void workersOnTheirOwnThreads() {
        // Replaces the synchronous WorkManager of setUp with one that keeps its executors, so a
        // worker can block without blocking the test thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** Opens the app as the launcher does (closing the last one): the main screen's Backup tab, which starts a backup. */
    private void openBackupTab() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void open(Intent intent) {
        // Only one MainActivity lives at a time: the previous one is torn down before the next is
        // built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Recorded before the activity is built, so the run this open starts counts as new in
        // awaitFooter.
        WorkInfo last = lastRun();
        previousRun = last == null ? null : last.getId();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // Lets what the activity posted while being created run before the fragment is looked up.
        Login.idle();
        screen = main.getSupportFragmentManager().findFragmentByTag("section:BACKUP").getView();
    }

    /** Waits for the screen's latest backup to end with the footer message. */
    private void awaitFooter(int message) {
        String expected = app.getString(message);
        try {
            // Passes once the latest run differs from previousRun, has finished, and the footer is
            // visible with the expected text; a run still going, or the one seen before, never
            // matches.
            Login.waitFor(() -> {
                WorkInfo run = lastRun();
                return run != null && !run.getId().equals(previousRun) && run.getState().isFinished()
                        && screen.findViewById(R.id.layout_backup_footer_message).getVisibility() == View.VISIBLE
                        && expected.equals(text(R.id.text_backup_footer_message));
            });
        } catch (AssertionError e) {
                // The failure names the footer text and the run actually seen.
                throw new AssertionError("footer " + text(R.id.text_backup_footer_message) + ", run " + lastRun(), e);
        }
        // Moves previousRun to this run, so the next awaitFooter waits for a newer one.
        previousRun = lastRun().getId();
    }

    private void clickFooterButton(int label) {
        TextView button = screen.findViewById(R.id.button_backup_footer_message);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(label), button.getText().toString());
        // Cleared so getNextStartedActivity afterwards returns what this click started.
        shadowOf(main).clearNextStartedActivities();
        button.performClick();
        Login.idle();
    }

    private WorkInfo lastRun() {
        try {
            // Runs of the backup worker's unique work; the last entry is taken as the latest, or
            // null when there is none.
            List<WorkInfo> runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackupTaskWorkerOneTimeWorkRequest").get();
            return runs.isEmpty() ? null : runs.get(runs.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private AlertDialog dialog(String tag) {
        // Polls until the tagged dialog fragment exists and its dialog is showing.
        Login.waitFor(() -> {
            DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        // Cleared so activities started by the dialog's buttons are the next ones seen.
        shadowOf(main).clearNextStartedActivities();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Login.idle();
    }

    /** The texts of a dialog's views. */
    private static String texts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth first: a view's own text comes before its children's, each followed by a newline;
     * callers only use contains on the result.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** The progress ring's state and the percentage it shows. */
    private String ring() {
        BackupProgressView ring = screen.findViewById(R.id.view_backup_progress);
        // Reads the private fields by reflection, giving for example "RUNNING 50" while two of
        // four items are done.
        return ReflectionHelpers.getField(ring, "state") + " " + ReflectionHelpers.getField(ring, "progress");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Makes the device wait with the upload of a file until the returned latch is counted down. */
    /** Set once the held upload has begun. */
    private volatile boolean held;

    /**
     * The hook runs on the thread doing the upload: it sets held and then blocks there until the
     * latch is counted down.
     */
    private CountDownLatch holdUploadOf(String name) {
        CountDownLatch release = new CountDownLatch(1);
        device.onUpload(name, () -> {
            held = true;
            try {
                release.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the hook with IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
        return release;
    }

    /**
     * Server-load info with one notice of the type, busy from the next hour until the end of this hour tomorrow: a
     * window across midnight that is in its second day now (except from 23:00, where it is 0 to 23).
     */
    private static String serverLoad(int type) {
        // At 14:00 the window runs from 15 to 14, across midnight, so now lies inside it; at 23:00
        // (23 + 1) % 24 gives 0 to 23.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return "{\"info\":{\"id\":\"load\",\"dialog\":{\"show\":true}},\"items\":[{"
                + "\"dialog\":{\"title\":\"Busy\",\"message\":\"The server is busy.\",\"type\":" + type + "},"
                + "\"limit\":{\"start_hour\":" + (hour + 1) % 24 + ",\"end_hour\":" + hour + "},"
                + "\"threshold\":{\"ratio\":0}}]}";
    }

    /**
     * Every one of the n entries is PERMISSION_GRANTED, in the form onRequestPermissionsResult
     * takes.
     */
    private static int[] granted(int n) {
        int[] results = new int[n];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }

    /**
     * Grants every permission MediaPermissionChecker lists, so no run stops for media access.
     */
    private void grantPermissions() {
        shadowOf(app).grantPermissions(new MediaPermissionChecker(app).getAllRequiredPermissions());
    }

    /**
     * Makes the given type the active, connected network the app sees through ConnectivityManager.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }
}
