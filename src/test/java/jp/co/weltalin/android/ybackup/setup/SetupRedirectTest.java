/*
 * Checks the order in which MainActivity, opened with an opened_from extra, hands over to the
 * set-up screens as GlobalConfig flags change. redirect() builds and creates MainActivity, expects
 * it to finish at once, and checks which screen it starts. The first test clears each condition
 * after checking it, so the next screen in line is reached, and checks that done intents bring the
 * extra back. The second test checks that the first launch after a version change switches regular
 * backup on.
 */
package jp.co.weltalin.android.ybackup.setup;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.setup.boxactivation.BoxActivationActivity;
import jp.co.weltalin.android.ybackup.setup.restorevcf.RestoreVcfActivity;
import jp.co.weltalin.android.ybackup.setup.tutorial.TutorialPagerActivity;
import jp.co.weltalin.android.ybackup.setup.update.UpdateActivity;
import jp.co.weltalin.android.ybackup.setup.updateinfo.UpdateInfoActivity;
import jp.co.weltalin.android.ybackup.support.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupRedirectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the launcher's screen with an extra of its own; returns the set-up screen it hands over to. */
    private Intent redirect(Class<?> expected) {
        // Only create() is run: the hand-over happens there, and the screen is already finishing
        // afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("opened_from", "widget")).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void screensGoThroughActivationUpdateWhatsNewVcardOfferAndTutorialInTurn() {
        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();

        // Without the storage service, activation comes before every other screen.
        config.setBoxUser(false);
        redirect(BoxActivationActivity.class);
        config.setBoxUser(true);

        // installed afresh: no previous version 253 yet
        Intent update = redirect(UpdateActivity.class);
        // The done intent is a PendingIntent whose saved intent reopens MainActivity with the same
        // opened_from extra, so the launch source survives the update screen.
        PendingIntent back = update.getParcelableExtra(UpdateActivity.EXTRA_DONE_INTENT);
        Intent again = shadowOf(back).getSavedIntent();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("widget", again.getStringExtra("opened_from"));
        // Marking the migration done moves past the update screen.
        config.markPreviousVersionMigrated();

        config.setFirstLaunchSinceVersionUp(true);
        // With first launch set and an update-info version code stored, the what's-new screen
        // comes next; unsetting the code moves on.
        config.setUpdateInfoVersionCode(253);
        redirect(UpdateInfoActivity.class);
        config.setUpdateInfoVersionCode(GlobalConfig.UNSET);

        config.setConfirmRestoreVcf(true);
        redirect(RestoreVcfActivity.class);
        // By the time the vCard offer is reached, the first-launch flag has already been cleared.
        assertFalse(config.isFirstLaunchSinceVersionUp());
        config.setConfirmRestoreVcf(false);

        Intent tutorial = redirect(TutorialPagerActivity.class);
        PendingIntent afterTutorial = tutorial.getParcelableExtra(TutorialPagerActivity.EXTRA_DONE_INTENT);
        // The tutorial's done intent also keeps the opened_from extra.
        assertEquals("widget", shadowOf(afterTutorial).getSavedIntent().getStringExtra("opened_from"));
    }

    @Test
    public void firstLaunchAfterAVersionChangeSwitchesRegularBackupOn() {
        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        // Regular backup starts off, so the check after the hand-over shows that the first launch
        // switched it on.
        config.setRegularBackupSetting(false);
        config.setFirstLaunchSinceVersionUp(true);

        redirect(UpdateActivity.class);

        assertTrue(config.isRegularBackupSetting());
    }
}
