/*
 * Drives the settings screen in Robolectric for a user logged in past set-up: each test opens
 * SettingsTopActivity, clicks rows and dialog buttons, then checks views, GlobalConfig values,
 * started intents, scheduled alarms and the requests recorded by the storage service. The @Before
 * method logs in and subscribes to the AppResetter.ACTION_RESET local broadcast, keeping each one
 * in resets so a test can count them after close(). open() returns only once the screen's
 * asynchronous data has arrived, while openScreen() only builds the screen. close() finishes the
 * screen and runs its lifecycle to destruction before resets are counted.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.backup2.GlobalConfig;
import app.backup2.ServiceInfoPreference;
import app.cache.db.ImageFileDao;
import app.database.ImageFilesDatabase;
import app.permission.MediaPermissionChecker;
import app.reset.AppResetter;
import box.cache.CacheItem;
import app.storage.path.CachePathProvider;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.delete.DeleteBackupDataActivity;
import jp.co.weltalin.android.ybackup.license.LicenseActivity;
import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;
import jp.co.weltalin.android.ybackup.serviceinfo.ServiceInfoActivity;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen of a logged-in storage user past the set-up screens: backup targets, monthly report, storage
 * and plan rows, mobile-data limit, cache and exclusions, account rows and links.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTopTest {

    /**
     * The logged-in account's ID, as the title_yid assertion confirms; storage calls such as
     * addFile and setMember are keyed by it.
     */
    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * One mebibyte held as a long, so products such as 3 * MB and 5L * 1024 * MB are computed in
     * long arithmetic.
     */
    private static final long MB = 1024 * 1024;

    private Application app;
    private PhotoStorage storage;
    private final List<Intent> resets = new ArrayList<>();
    /**
     * Replaced by every openScreen(); close() uses it to run pause, stop and destroy on the
     * current screen.
     */
    private ActivityController<SettingsTopActivity> controller;
    private SettingsTopActivity screen;

    @Before
    public void logInPastSetUp() {
        app = RuntimeEnvironment.getApplication();
        storage = StandInBackupApplication.standIns.storage();
        Login.logInPastSetUp();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registered on the local broadcast manager, so only local broadcasts of
        // AppResetter.ACTION_RESET reach it; every reset intent is kept for the size checks after
        // close().
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resets.add(intent);
            }
        }, new IntentFilter(AppResetter.ACTION_RESET));
    }

    @Test
    public void showsAccountAndStorageAndSavesTargetsAndReport() {
        // A 512 MB file against the account's quota: 5.0 GB minus 0.5 GB leaves the 4.5 GB free
        // that the storage row shows. The cast to int holds because 512 * 1048576 = 536870912 is
        // below Integer.MAX_VALUE.
        storage.addFile(YID, storage.rootId(YID), "a.jpg", new byte[(int) (512 * MB)], System.currentTimeMillis());
        open();

        assertEquals(SignInServer.DEFAULT_NICKNAME, text(R.id.title_yid_nickname));
        assertEquals(YID, text(R.id.title_yid));
        // The storage figures come from the service after open() returns, so the text is polled
        // through Login.waitFor instead of read once.
        Login.waitFor(() -> text(R.id.item_param).equals("Free 4.5 GB of 5.0 GB"));
        assertEquals(app.getString(R.string.item_title_settings_storage_backup), text(R.id.item_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_settings_storage_bar_container).getVisibility());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_settings_photo)).isChecked());

        // Clicking the row's container, not the switch, toggles the photo target; afterwards
        // "image" is off while "vcf" stays on, so only the tapped target changes.
        screen.findViewById(R.id.view_settings_photo_container).performClick();
        assertFalse(GlobalConfig.peekInstance().isRegularBackupTarget("image"));
        assertTrue(GlobalConfig.peekInstance().isRegularBackupTarget("vcf"));

        // the monthly report: its switch saves the report setting, and the report alarm follows it
        SwitchCompat report = screen.findViewById(R.id.switch_settings_report);
        assertTrue(report.isChecked());
        screen.findViewById(R.id.view_settings_report_container).performClick();
        // Turning the report off is saved asynchronously, and regular backup itself stays on.
        Login.waitFor(() -> !GlobalConfig.peekInstance().isBackupReportNotification());
        assertTrue(GlobalConfig.peekInstance().isRegularBackupSetting());
        // Video is set straight in GlobalConfig, skipping the permission request that clicking its
        // row starts (see targetWithoutPermissionAsksForIt).
        GlobalConfig.peekInstance().setRegularBackupTarget("video", true);
        screen.findViewById(R.id.view_settings_report_container).performClick();
        // The second click turns the report back on and schedules an alarm for
        // BackupReportReceiver; the third cancels it, so reportAlarm() returns null again.
        Login.waitFor(() -> reportAlarm() != null);
        assertTrue(GlobalConfig.peekInstance().isBackupReportNotification());
        screen.findViewById(R.id.view_settings_report_container).performClick();
        Login.waitFor(() -> reportAlarm() == null);

        // a target changed: closing the screen tells the app to reset
        close();
        // Several settings were changed on this screen, yet exactly one reset is counted.
        assertEquals(1, resets.size());
    }

    @Test
    public void closingUnchangedSendsNoReset() {
        open();
        close();
        // Opening and closing without a change sends no reset, unlike the one reset counted after
        // changes in the other tests.
        assertTrue(resets.isEmpty());
    }

    /** Turning on a target without its permission asks for it first; the switch turns on once granted. */
    @Test
    public void targetWithoutPermissionAsksForIt() {
        open();
        SwitchCompat video = screen.findViewById(R.id.switch_settings_video);
        // Video starts off, unlike photo, so its row takes the permission path.
        assertFalse(video.isChecked());

        screen.findViewById(R.id.view_settings_video_container).performClick();
        // The click starts RequestPermissionActivity instead of switching; the switch stays off
        // until a result comes back.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(video.isChecked());
        Activity permissions = Login.open(ask);
        String[] media = new MediaPermissionChecker(app).getStoragePermissions();
        // grantPermissions makes later permission checks pass, while the results array answers the
        // request itself. A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED
        // for every permission.
        shadowOf(app).grantPermissions(media);
        int[] granted = new int[media.length];
        permissions.onRequestPermissionsResult(2, media, granted);
        assertTrue(permissions.isFinishing());
        // Handing the permission screen's result code and intent back to the settings screen is
        // what turns the video switch on.
        shadowOf(screen).receiveResult(ask, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());

        assertTrue(video.isChecked());
        assertTrue(GlobalConfig.peekInstance().isRegularBackupTarget("video"));
    }

    /** The mobile-data limit: 500, 100 or 10 MB a day, or Wi-Fi only; Cancel keeps the setting. */
    @Test
    public void mobileLimitChoicesAreSavedAndShown() {
        GlobalConfig config = GlobalConfig.peekInstance();
        open();
        // Before any choice, the row shows its format string filled with 10 and 2.
        assertEquals(app.getString(R.string.item_text_settings_auto_limit_val, 10, 2), text(R.id.text_settings_auto_limit_val));

        // radios and mbs are parallel arrays: each radio button at index i should save mbs[i] MB,
        // and 0 stands for Wi-Fi only.
        int[] radios = {R.id.radio_500, R.id.radio_100, R.id.radio_10, R.id.radio_wifi_only};
        int[] mbs = {500, 100, 10, 0};
        for (int i = 0; i < radios.length; i++) {
            // A fresh dialog is opened for each choice, because OK closes the previous one.
            View dialog = openLimitDialog();
            ((android.widget.RadioButton) dialog.findViewById(radios[i])).setChecked(true);
            dialog.findViewById(R.id.btn_settings_mobile_limit_dialog_ok).performClick();
            // The OK click's work is posted on the main looper, so it is run before the config is
            // read.
            Login.idle();
            assertEquals(mbs[i], config.getMobileUploadLimitMb());
            // Only the 0 MB choice sets Wi-Fi only; for example, i = 1 saves 100 and leaves Wi-Fi
            // only off.
            assertEquals(mbs[i] == 0, config.isRegularBackupWifiOnly());
        }
        // The last loop pass chose Wi-Fi only, so the row shows the Wi-Fi only text instead of a
        // figure.
        assertEquals(app.getString(R.string.item_text_settings_auto_backup_dialog_wifi_only), text(R.id.text_settings_auto_limit_val));

        View dialog = openLimitDialog();
        // The reopened dialog preselects the saved choice.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.radio_wifi_only)).isChecked());
        ((android.widget.RadioButton) dialog.findViewById(R.id.radio_100)).setChecked(true);
        dialog.findViewById(R.id.btn_settings_mobile_limit_dialog_cancel).performClick();
        Login.idle();
        // Cancel drops the 100 MB choice made in the dialog, so Wi-Fi only is still saved.
        assertTrue(config.isRegularBackupWifiOnly());

        close();
        // Four saved changes still produce one reset in total.
        assertEquals(1, resets.size());
    }

    @Test
    public void deletesCacheAndResetsExclusions() throws IOException {
        // A 2048-byte file in the original-image cache directory; the row shows it as 2048 / 1024
        // = 2.0 KB.
        File cached = new File(new CachePathProvider(app).getItemDir(CacheItem.ORIGINAL), "item1");
        // The cache directory is created first, because FileOutputStream fails when the parent
        // directory does not exist.
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        ImageFileDao.ImageFileEntry excluded = new ImageFileDao.ImageFileEntry();
        excluded.setPath("/sdcard/DCIM/big.jpg");
        excluded.setSize(3 * MB);
        excluded.setModifiedTime(System.currentTimeMillis());
        // left out as too large (52) by a scan; the reset takes the rows whose screening flag is 1
        excluded.setStatus(52);
        excluded.setScreeningFlag(1);
        // Inserted straight into image_files through the entry's ContentValues; insert returns the
        // new row ID, or -1 on failure, hence the > 0 check.
        assertTrue(ImageFilesDatabase.getInstance().getWritableDatabase().insert("image_files", null, excluded.toContentValues()) > 0);
        open();
        // The cache size is computed asynchronously; waiting for 2.0 KB also shows that the
        // written file was counted.
        Login.waitFor(() -> text(R.id.item_param_settings_delete_cache).equals("2.0 KB"));

        screen.findViewById(R.id.item_settings_delete_cache).performClick();
        // Confirming the delete dialog empties the cache, so the row drops to 0.0 KB and the file
        // is gone.
        click("TAG_DELETE_CACHE_DIALOG", DialogInterface.BUTTON_POSITIVE);
        Login.waitFor(() -> text(R.id.item_param_settings_delete_cache).equals("0.0 KB"));
        assertFalse(cached.exists());
        assertEquals(app.getString(R.string.snackbar_text_settings_delete_cache), snackbar());

        screen.findViewById(R.id.view_reset_exclusion).performClick();
        click("TAG_RESET_EXCLUSION_DIALOG", DialogInterface.BUTTON_POSITIVE);
        // The expected string is the receiver of equals because snackbar() returns null while no
        // snackbar is shown.
        Login.waitFor(() -> app.getString(R.string.snackbar_text_reset_exclusion_success).equals(snackbar()));
        try (Cursor c = ImageFilesDatabase.getInstance().getReadableDatabase()
                .query("image_files", new String[]{"status"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The exclusion reset rewrote the inserted row's status from 52 to 32.
            assertEquals(32, c.getInt(0));
        }

        close();
        // Deleting the cache and resetting exclusions lead to one reset on close.
        assertEquals(1, resets.size());
    }

    @Test
    public void accountRowsStartAccountActions() {
        open();
        screen.findViewById(R.id.item_yid).performClick();
        // Clicking the account row expands its sub-rows, which must be visible before they can be
        // clicked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_yid_expand).getVisibility());

        screen.findViewById(R.id.item_yid_login_with_another_account).performClick();
        Intent another = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountActionActivity.ACTION_LOGIN_ANOTHER, another.getAction());
        // Each account action carries a done intent as a parcelable extra.
        assertNotNull(another.getParcelableExtra(AccountActionActivity.EXTRA_DONE_INTENT));

        screen.findViewById(R.id.item_yid_delete).performClick();
        // Deleting the ID first asks for confirmation; only the positive button starts the action.
        click("TAG_YID_DELETE_CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
        Intent delete = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountActionActivity.ACTION_DELETE_ID, delete.getAction());
        assertNotNull(delete.getParcelableExtra(AccountActionActivity.EXTRA_DONE_INTENT));

        screen.findViewById(R.id.item_yid_logout).performClick();
        click("TAG_LOGOUT_DIALOG", DialogInterface.BUTTON_POSITIVE);
        assertEquals(AccountActionActivity.ACTION_LOGOUT, shadowOf(screen).getNextStartedActivity().getAction());
        // Logging out also finishes the settings screen, unlike the other two actions.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksOpenTheirScreens() {
        // the home screen has found a newer notice than the notice screen last showed: the unread badge
        ServiceInfoPreference notices = new ServiceInfoPreference(app);
        notices.setLatestArticleDatetime(1_000);
        notices.setLatestViewedArticleDatetime(2_000);
        open();
        // With these two times set, the service-information row shows its unread badge.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.badge_service_info).getVisibility());
        screen.findViewById(R.id.view_trash_box).performClick();
        // The trash box row first shows a dialog; its positive button opens the trash list page,
        // checked by the intent's data string.
        click("TAG_TRASH_BOX_DIALOG", DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://box.portal.example/m/trash/list", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.view_delete_backup).performClick();
        // next() fails the test if the click started nothing.
        assertEquals(DeleteBackupDataActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(R.id.view_add_storage_vol_container).performClick();
        assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(R.id.view_service_info).performClick();
        assertEquals(ServiceInfoActivity.class.getName(), next().getComponent().getClassName());
        // Opening the notice screen hides the badge as INVISIBLE, which keeps its space, rather
        // than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.badge_service_info).getVisibility());
        screen.findViewById(R.id.item_app_license).performClick();
        Intent license = next();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        // the bundled libraries' licence notices
        Activity licenses = Login.open(license);
        // The notice text is loaded asynchronously, so it is polled until it includes the Apache
        // License notice.
        Login.waitFor(() -> ((TextView) licenses.findViewById(R.id.TextContent)).getText().toString().contains("Apache License"));
        screen.findViewById(R.id.view_help).performClick();
        // Help opens a web page, checked by its data string.
        assertEquals("https://support.portal-net.example/SaaKantanapps/s/", next().getDataString());
    }

    /** The storage and plan rows follow the account state and member flags of the storage service. */
    @Test
    public void planRowsFollowQuotaAndMemberFlags() {
        // no plan: "add storage", no plan row
        open();
        Login.waitFor(() -> visible(R.id.view_add_storage_vol_container));
        assertFalse(visible(R.id.view_confirm_storage_plan));
        assertFalse(visible(R.id.layout_settings_menu_premium_status));
        // Each case closes the screen before changing the storage account, so the next open()
        // loads the new state.
        close();

        // premium member with the Android backup plan: the member row, and the plan row that leads to its cancel screen
        storage.setMember(YID, "premium", true);
        storage.setMember(YID, "android_backup", true);
        open();
        Login.waitFor(() -> visible(R.id.view_confirm_storage_plan));
        assertTrue(visible(R.id.layout_settings_menu_premium_status));
        assertFalse(visible(R.id.view_add_storage_vol_container));
        // The plan row leads to SubscriptionActivity, the same screen as the "add storage" row.
        screen.findViewById(R.id.view_confirm_storage_plan).performClick();
        Intent plan = next();
        assertEquals(SubscriptionActivity.class.getName(), plan.getComponent().getClassName());
        close();

        // unlimited storage: used size only, no bar
        storage.setMember(YID, "premium", false);
        storage.setMember(YID, "android_backup", false);
        // Switches the account to unlimited storage with 10 MB used.
        storage.setUnlimited(YID, 10 * MB, 3600);
        open();
        // The unlimited text replaces the bar, and the title changes to the unlimited one.
        Login.waitFor(() -> visible(R.id.text_settings_storage_unlimited_bar));
        assertEquals(app.getString(R.string.item_title_settings_storage_unlimited), text(R.id.item_title));
        assertFalse(visible(R.id.item_settings_storage_bar_container));
        assertFalse(visible(R.id.view_confirm_storage_plan));
        assertFalse(visible(R.id.view_add_storage_vol_container));
        close();

        // the iOS backup plan alone: neither row
        storage.setQuota(YID, 5L * 1024 * MB);
        storage.setMember(YID, "ios_backup", true);
        open();
        // open() only waits for some member request, which earlier screens have already made, so
        // the new screen's own request is awaited by count; the expected totals 3, 4 and 5 rise by
        // one with each later open.
        Login.waitFor(() -> storage.requests().stream().filter(r -> r.startsWith("GET /v1/user/member")).count() == 3);
        // The member answer is applied on the main looper. Without waiting for the request and
        // idling, these assertFalse checks could pass before the answer was applied.
        Login.idle();
        assertFalse(visible(R.id.view_confirm_storage_plan));
        assertFalse(visible(R.id.view_add_storage_vol_container));
        close();

        // suspended, and no longer a service user: no plan rows
        storage.setMember(YID, "ios_backup", false);
        storage.setSuspended(YID, true);
        open();
        Login.waitFor(() -> storage.requests().stream().filter(r -> r.startsWith("GET /v1/user/member")).count() == 4);
        Login.idle();
        assertFalse(visible(R.id.view_confirm_storage_plan));
        assertFalse(visible(R.id.view_add_storage_vol_container));
        close();
        // Suspension is lifted, so the last case tests only the not-a-service-user state.
        storage.setSuspended(YID, false);
        storage.setUserState(YID, PhotoStorage.AGREED_NOT_SERVICE_USER);
        open();
        Login.waitFor(() -> storage.requests().stream().filter(r -> r.startsWith("GET /v1/user/member")).count() == 5);
        Login.idle();
        assertFalse(visible(R.id.view_confirm_storage_plan));
        assertFalse(visible(R.id.view_add_storage_vol_container));
        // With no service data, both figures in the storage text are the no-data placeholder
        // between the three fixed parts.
        assertEquals(app.getString(R.string.item_text_settings_storage_free_1) + app.getString(R.string.item_text_settings_storage_no_data)
                + app.getString(R.string.item_text_settings_storage_free_2) + app.getString(R.string.item_text_settings_storage_no_data)
                + app.getString(R.string.item_text_settings_storage_free_3), text(R.id.item_param));
    }

    /** A token the storage service refuses asks the user to log in again. */
    @Test
    public void refusedTokenAsksToLogInAgain() {
        // The first basic-info request fails with 401 and TOKEN; the count 1 limits the failure to
        // that one request.
        storage.failNext("GET", "/v1/user/basic", 401, "TOKEN", 1);
        // openScreen() is used, not open(), because open() waits for a member request that this
        // failed load need not make.
        openScreen();
        Login.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("TAG_LOGIN_EXPIRED_ERROR_DIALOG") != null);
    }

    // ------------------------------------------------------------------------------------------------------------

    private void open() {
        // open() returns only after the limit text is filled and a member-flags request has
        // reached the storage service; after a test's first screen, that request may be one made
        // by an earlier screen.
        openScreen();
        Login.waitFor(() -> !text(R.id.text_settings_auto_limit_val).isEmpty()
                && storage.requests().stream().anyMatch(r -> r.startsWith("GET /v1/user/member")));
    }

    private void openScreen() {
        // setup() takes the activity through create, start and resume and makes it visible, like a
        // normal launch.
        controller = Robolectric.buildActivity(SettingsTopActivity.class, new Intent(app, SettingsTopActivity.class)).setup();
        screen = controller.get();
        // Being logged in past set-up means the screen stays open rather than redirecting.
        assertFalse(screen.isFinishing());
        // the login's own screens are left over in the started list
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // drop
        }
    }

    /** The close button, then what Android does with a finished screen. */
    private void close() {
        // The navigation button finishes the screen.
        screen.findViewById(R.id.navigation_button).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not run a finished activity's remaining lifecycle by itself, so pause,
        // stop and destroy are driven here for the work the screen does on its way out.
        controller.pause().stop().destroy();
        // Runs what the lifecycle posted before resets are counted.
        Login.idle();
    }

    private Intent next() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private View openLimitDialog() {
        screen.findViewById(R.id.view_auto_backup_limit).performClick();
        Login.idle();
        // Looked up by tag after idling, because the dialog fragment is added through a posted
        // fragment transaction.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_MOBILE_LIMIT_DIALOG");
        assertTrue(dialog.getDialog().isShowing());
        // Returns the dialog's root view, so the radio buttons and the OK and Cancel buttons can
        // all be found from it.
        return dialog.getDialog().findViewById(R.id.radio_group_mobile_limit).getRootView();
    }

    private View button(String tag, int which) {
        Login.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog names itself.
        assertNotNull(tag, dialog);
        // The cast holds only for dialog fragments that build an androidx AlertDialog; which takes
        // a constant such as DialogInterface.BUTTON_POSITIVE.
        return ((AlertDialog) dialog.getDialog()).getButton(which);
    }

    /** A dialog button, and the main looper that its click goes through. */
    private void click(String tag, int which) {
        button(tag, which).performClick();
        Login.idle();
    }

    private String snackbar() {
        TextView text = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Null when no snackbar has been shown, which is why callers put the expected string on
        // the left of equals.
        return text == null ? null : text.getText().toString();
    }

    private ShadowAlarmManager.ScheduledAlarm reportAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no explicit component are skipped rather than dereferenced.
            if (fires.getComponent() != null && BackupReportReceiver.class.getName().equals(fires.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private String text(int id) {
        // Throws ClassCastException if the view with this ID is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
