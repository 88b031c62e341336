/*
 * Checks the what's-new screen shown on the first launch after an update from version 1. The
 * @Before state makes MainActivity route to UpdateInfoActivity. tapNext follows that route, taps
 * the button and asserts the effects both tests share: the screen finishes and starts
 * MainActivity, the update-info version code becomes UNSET, and the first-launch flag is cleared.
 * The two tests then check what the tap did to regular backup. When it was off, it is switched on
 * with the vcf and image targets. When it was already on, the user's own targets stay.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.support.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

    private GlobalConfig config;

    /** A user who came from version 1 (code 60) with regular backup off, first launch after the update. */
    @Before
    public void updatedFromVersionOne() {
        Login.logIn();
        config = GlobalConfig.peekInstance();
        config.putInt("key_stored_previous_version_code", 60);
        config.setV1ToV2UpdateUser(true);
        config.setRegularBackupSetting(false);
        // Video is switched on here, so the tests can tell whether the tap replaced the targets or
        // kept them.
        config.setRegularBackupTarget("video", true);
        config.markPreviousVersionMigrated();
        config.setFirstLaunchSinceVersionUp(true);
        // Set to 253 so MainActivity shows what's new; tapNext expects the tap to reset it.
        config.setUpdateInfoVersionCode(253);
    }

    /** The launcher's screen hands over to what's new; the user taps its button. */
    private UpdateInfoActivity tapNext() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateInfoActivity.class.getName(), intent.getComponent().getClassName());
        UpdateInfoActivity info = Robolectric.buildActivity(UpdateInfoActivity.class, intent).setup().get();
        info.findViewById(R.id.btn_next).performClick();
        // One tap both finishes the screen and hands back to MainActivity.
        assertTrue(info.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals(GlobalConfig.UNSET, config.getUpdateInfoVersionCode());
        assertFalse(config.isFirstLaunchSinceVersionUp());
        return info;
    }

    @Test
    public void whatsNewTurnsRegularBackupOnWithTheDefaultTargets() {
        tapNext();

        assertTrue(config.isRegularBackupSetting());
        assertTrue(config.isRegularBackupTarget("vcf"));
        assertTrue(config.isRegularBackupTarget("image"));
        // The video target set in @Before is gone, so turning regular backup on replaced the
        // targets with the defaults.
        assertFalse(config.isRegularBackupTarget("video"));
    }

    @Test
    public void regularBackupAlreadyOnKeepsTheUsersTargets() {
        config.setRegularBackupSetting(true);

        tapNext();

        // Backup was already on, so the tap left the video target untouched.
        assertTrue(config.isRegularBackupTarget("video"));
    }
}
