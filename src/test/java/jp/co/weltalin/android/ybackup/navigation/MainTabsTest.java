/*
 * Opens MainActivity for a user logged in past set-up and checks the three bottom tabs, the badge
 * on the Backup tab, and the screens and permission requests it starts on open. Before each test,
 * setUp makes WorkManager run synchronously and logs in. open builds the activity, lets the main
 * looper idle, and asserts the activity did not finish. The tests find each tab's fragment by its
 * "section:NAME" tag. Tests that show the Restore tab call awaitLoaded so that no loader keeps
 * running into the next test.
 */
package jp.co.weltalin.android.ybackup.navigation;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.backup.impossible2.BackupItemListFragment;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.status.BackupStatusFragment;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import app.restore3.RestoreStatusConfig;
import jp.co.weltalin.android.ybackup.support.Login;
import restore.top.RestoreTopFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of a user who has finished the set-up: three tabs at the bottom (Backup, backed-up list, Restore),
 * each showing its fragment under the tag "section:NAME".
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Set in setUp and used by every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the workers (the backup the Backup tab starts) run at once on the thread that starts them
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Every test relies on this login with the set-up finished, since open fails if
        // MainActivity finishes.
        Login.logInPastSetUp();
    }

    @Test
    public void userOpensTheAppAndSwitchesTabs() {
        // The launcher intent opens the app as the home screen would, with the Backup tab shown
        // and its radio button checked.
        MainActivity main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment backup = fm.findFragmentByTag("section:BACKUP");
        assertTrue(backup instanceof BackupStatusFragment);
        assertTrue(backup.isVisible());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_tab_backup)).isChecked());

        // Tapping the tab's parent view, not only its radio button, switches tabs.
        main.findViewById(R.id.tab_backup_item_list_parent).performClick();
        // Lets the fragment transaction commit before the manager is queried.
        Login.idle();
        Fragment list = fm.findFragmentByTag("section:BACKUP_ITEM");
        assertTrue(list instanceof BackupItemListFragment);
        assertTrue(list.isVisible());
        // Switching tabs hides the previous fragment instead of removing it, which is why
        // assertSame holds later.
        assertTrue(backup.isHidden());
        assertFalse(((RadioButton) main.findViewById(R.id.radio_tab_backup)).isChecked());

        main.findViewById(R.id.radio_tab_restore).performClick();
        Login.idle();
        Fragment restore = fm.findFragmentByTag("section:RESTORE");
        assertTrue(restore instanceof RestoreTopFragment);
        assertTrue(list.isHidden());
        awaitLoaded(restore);

        // back on the Backup tab: the same screen again, not a new one
        main.findViewById(R.id.tab_backup_parent).performClick();
        Login.idle();
        // The same hidden instance is shown again, not a new fragment.
        assertSame(backup, fm.findFragmentByTag("section:BACKUP"));
        assertTrue(backup.isVisible());
    }

    @Test
    public void tabNameExtraPicksTheTab() {
        MainActivity main = open(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_NAME, MainActivity.RESTORE_TAB));

        Fragment restore = main.getSupportFragmentManager().findFragmentByTag("section:RESTORE");
        assertTrue(restore.isVisible());
        // The Backup fragment is never created when the app opens straight on Restore.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("section:BACKUP"));
        assertTrue(((RadioButton) main.findViewById(R.id.radio_tab_restore)).isChecked());
        awaitLoaded(restore);
    }

    /** The Backup tab's badge: the items still to back up, as the status screen reports them. */
    @Test
    public void badgeShowsRemainingItemsUpTo9999() {
        MainActivity main = open(new Intent(app, MainActivity.class));
        TextView badge = main.findViewById(R.id.badge_backup);

        // Traced through the three calls: 9999 shows as "9999", 12000 goes over the cap and shows
        // "9999+", and 0 hides the badge.
        main.onRemainingChanged(9999);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("9999", badge.getText().toString());
        main.onRemainingChanged(12000);
        assertEquals("9999+", badge.getText().toString());
        main.onRemainingChanged(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void unfinishedRestoreOpensTheRestoreScreen() {
        // With the restore status set to 2 before opening, MainActivity starts RestoreActivity.
        new RestoreStatusConfig(app).setStatus(2);

        MainActivity main = open(new Intent(app, MainActivity.class));

        assertEquals(RestoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** From Android Q on, a user who gave storage access earlier is asked for the photos' locations too. */
    @Test
    public void storageAccessAsksForMediaLocation() {
        // The app holds write access to storage but not ACCESS_MEDIA_LOCATION, so the location
        // permission is the one requested.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = open(new Intent(app, MainActivity.class));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, request.requestedPermissions);
        // The request uses request code 1.
        assertEquals(1, request.requestCode);
    }

    /** The restore tab lists the stored backups in the background; a load left running would reach the next test. */
    private static void awaitLoaded(Fragment restore) {
        // Polls until the fragment's loaders have all finished.
        Login.waitFor(() -> !LoaderManager.getInstance(restore).hasRunningLoaders());
    }

    private static MainActivity open(Intent intent) {
        // setup() runs create, start and resume. idle() then runs whatever those posted to the
        // main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Login.idle();
        assertFalse(main.isFinishing());
        return main;
    }
}
