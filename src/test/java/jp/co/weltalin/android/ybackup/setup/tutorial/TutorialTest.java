/*
 * Walks the tutorial pager that follows log-in, in page order: media and contacts permission
 * (index 0), notification permission (1), battery (2) and Wi-Fi backup (3). Each test reaches
 * TutorialPagerActivity as the app does, by creating MainActivity and following the intent it
 * starts. It then taps page buttons, answers the system permission dialog, and advances the main
 * looper so the delayed page turn has happened before pager.getCurrentItem() is checked. Shared
 * state lives in GlobalConfig, where the tests read the tutorial-shown flag and the regular backup
 * targets the answers switched on. Results from the explaining screen and the battery screen are
 * fed back with receiveResult.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import app.backup2.GlobalConfig;
import app.tutorial.BatteryOptimizationFragment;
import app.tutorial.MediaPermissionFragment;
import app.tutorial.NotificationPermissionFragment;
import app.tutorial.WifiBackupFragment;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import jp.co.weltalin.android.ybackup.setup.tutorial.widget.UnSwipeableViewPager;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.android.ybackup.support.PermissionDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * The full set the media page asks for, contacts included; granting all of it lets that page
     * pass without refusals.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private GlobalConfig config;
    /**
     * Kept so a test can replay lifecycle steps, such as leaving for settings and coming back.
     */
    private ActivityController<TutorialPagerActivity> controller;
    private TutorialPagerActivity tutorial;
    private UnSwipeableViewPager pager;

    /** A user logged in on an up-to-date install, past the vCard restore offer, who has not seen the tutorial yet. */
    @Before
    public void loggedIn() {
        Login.logIn();
        config = GlobalConfig.peekInstance();
        config.markPreviousVersionMigrated();
        // With the restore offer flag off, MainActivity's next screen is the tutorial, which
        // openTutorial asserts.
        config.setConfirmRestoreVcf(false);
    }

    /** The launcher's screen hands over to the tutorial, which shows its first page. */
    private void openTutorial() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // MainActivity is only created; the intent it starts is replayed to open the tutorial with
        // the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialPagerActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TutorialPagerActivity.class, intent).setup();
        tutorial = controller.get();
        pager = tutorial.findViewById(R.id.pager);
        // Flushes any delayed work posted while the first page was being shown.
        turn();
    }

    /** The tutorial turns its page 200 ms after an answer. */
    private static void turn() {
        // Advancing 300 ms rather than exactly 200 leaves a margin, so the posted turn has always
        // run when this returns.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private <T extends Fragment> T page(Class<T> type) {
        // The pager can keep neighbouring pages attached, so the page is matched by type rather
        // than by current item; the first match wins.
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // A missing page fails the test with the page's class name, rather than with a null
        // dereference.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private void tap(Class<? extends Fragment> type, int button) {
        // requireView throws if the page has no view yet, which also fails the test early.
        page(type).requireView().findViewById(button).performClick();
        turn();
    }

    /** The user answers the system's permission dialog. */
    private void answer(String... granted) {
        // The listed permissions are granted and the rest of the pending request is refused; an
        // empty call refuses everything.
        PermissionDialog.answer(tutorial, granted);
        turn();
    }

    private void clickWarning(int button) {
        // The warning about backing up without Wi-Fi: the tests show that positive backs up anyway
        // and negative opens the Wi-Fi settings.
        DialogFragment warning = (DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("warn_backup_on_mobile_network");
        ((AlertDialog) warning.getDialog()).getButton(button).performClick();
        // Idling lets the click's posted work finish before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    private void assertBackToLauncher() {
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Everything granted already, no battery screen on the device: each page's button leads on. */
    private void walkToLastPage() {
        // Granted before opening, so both permission pages pass; no battery screen is registered,
        // so the battery page just moves on.
        shadowOf(app).grantPermissions(MEDIA);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openTutorial();
        tap(MediaPermissionFragment.class, R.id.btn_permission);
        tap(NotificationPermissionFragment.class, R.id.btn_permission);
        tap(BatteryOptimizationFragment.class, R.id.btn_next);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void pagesLeadToTheBackupTheTutorialWasOpenedFor() {
        walkToLastPage();
        // Reaching the last page is enough to mark the tutorial as shown.
        assertTrue(config.isTutorialShown());

        // on mobile data the user confirms he wants to back up anyway
        tap(WifiBackupFragment.class, R.id.button_start_backup);
        clickWarning(DialogInterface.BUTTON_POSITIVE);

        assertBackToLauncher();
    }

    @Test
    public void userGoesToTheWifiSettingsAndTheBackupStartsOnReturn() {
        ComponentName wifi = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wifi);
        // A Wi-Fi settings activity is registered so the settings intent resolves.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wifi, newFilter(Settings.ACTION_WIFI_SETTINGS));
        walkToLastPage();

        tap(WifiBackupFragment.class, R.id.button_start_backup);
        clickWarning(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
        assertFalse(tutorial.isFinishing());
        // Replaying pause through resume models coming back from settings; the return is what
        // starts the backup and hands over to the launcher.
        controller.pause().stop().restart().start().resume();

        assertBackToLauncher();
    }

    @Test
    public void contactsOnlyAllowedTurnsPhotosOffAndMovesOn() {
        openTutorial();
        tap(MediaPermissionFragment.class, R.id.btn_permission);
        // The media page's request goes out under code 4.
        assertEquals(4, shadowOf(tutorial).getLastRequestedPermission().requestCode);

        // Only contacts are allowed, yet the page still turns: vcf backup is switched on and image
        // backup off.
        answer(Manifest.permission.READ_CONTACTS);

        assertEquals(1, pager.getCurrentItem());
        assertTrue(config.isRegularBackupTarget("vcf"));
        assertFalse(config.isRegularBackupTarget("image"));
    }

    @Test
    public void notificationPageAsksForThePermissionAndMovesOnWhateverTheAnswer() {
        shadowOf(app).grantPermissions(MEDIA);
        openTutorial();
        tap(MediaPermissionFragment.class, R.id.btn_permission);

        tap(NotificationPermissionFragment.class, R.id.btn_permission);
        ShadowActivity.PermissionsRequest request = shadowOf(tutorial).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        answer();

        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void bothRefusedOpenTheExplainingScreenAndTheTutorialStaysUntilAllowed() {
        openTutorial();
        tap(MediaPermissionFragment.class, R.id.btn_permission);
        // Refusing everything starts the explaining screen for a result instead of turning the
        // page.
        answer();

        ShadowActivity.IntentForResult explain = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(RequestPermissionActivity.class.getName(), explain.intent.getComponent().getClassName());
        // A canceled result leaves the pager on page 0, so the user can try again.
        shadowOf(tutorial).receiveResult(explain.intent, Activity.RESULT_CANCELED, null);
        turn();
        assertEquals(0, pager.getCurrentItem());

        tap(MediaPermissionFragment.class, R.id.btn_permission);
        // The array is passed as the varargs, so every media permission is granted.
        answer(MEDIA);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(config.isRegularBackupTarget("vcf"));
        assertTrue(config.isRegularBackupTarget("image"));
    }

    @Test
    public void batteryPageAsksForTheExemptionWhereTheDeviceOffersIt() {
        ComponentName exemption = new ComponentName("com.android.settings", "com.android.settings.RequestIgnoreBatteryOptimizations");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(exemption);
        IntentFilter filter = newFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(exemption, filter);
        // Not exempt, so the battery page starts the exemption screen instead of moving on.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        shadowOf(app).grantPermissions(MEDIA);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openTutorial();
        tap(MediaPermissionFragment.class, R.id.btn_permission);
        tap(NotificationPermissionFragment.class, R.id.btn_permission);

        tap(BatteryOptimizationFragment.class, R.id.btn_next);
        ShadowActivity.IntentForResult battery = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(IgnoreBatteryOptimizationsActivity.class.getName(), battery.intent.getComponent().getClassName());
        // The page does not turn while the exemption screen is open.
        assertEquals(2, pager.getCurrentItem());
        // resultOptimized coming back is what moves the pager to the last page.
        shadowOf(tutorial).receiveResult(battery.intent, IgnoreBatteryOptimizationsActivity.resultOptimized, null);
        turn();

        assertEquals(3, pager.getCurrentItem());
    }

    private static IntentFilter newFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity resolves only against filters with the default category, so
        // without it the registered settings screens would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
