/*
 * Checks both directions of the region block. After
 * StandInBackupApplication.standIns.setRegion(1), the first update-notice request from
 * LoginPromoActivity gets an answer that puts up a non-cancelable dialog and turns Adjust off.
 * After setRegion(null), a direct run of UpdateNoticesWorker gets an answer without the header,
 * which removes the dialog and turns Adjust on again. The dialog is found by its fragment tag both
 * times.
 */
package jp.co.weltalin.android.ybackup.area;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.updatecheck.worker.UpdateNoticesWorker;

/** The servers tell the region in their X-Z-Chihaya header; in a GDPR region the app stops tracking and blocks its screens. */
@RunWith(RobolectricTestRunner.class)
public class AvailableAreaTest {

    /**
     * Tag of the blocking dialog fragment; both its appearance and its removal are checked by it.
     */
    private static final String DIALOG_TAG = "jp.co.weltalin.android.yrequiredcondition.AvailableArea.dialog";

    @Test
    public void gdprRegionTurnsTrackingOffAndBlocksTheScreenUntilTheRegionChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any screen opens, so the very first answer already carries the region.
        StandInBackupApplication.standIns.setRegion(1);

        // the first screen checks for update notices: its request gets the answer with the header
        LoginPromoActivity screen = Robolectric.buildActivity(LoginPromoActivity.class).setup().get();
        FragmentManager fragments = screen.getSupportFragmentManager();
        DialogFragment blocking = null;
        // Polls up to 100 × 50 ms, about 5 s, idling the main looper each time so the answer's
        // effect reaches the screen.
        for (int i = 0; i < 100 && blocking == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            blocking = (DialogFragment) fragments.findFragmentByTag(DIALOG_TAG);
        }
        assertNotNull("no area dialog", blocking);
        assertTrue(blocking.getDialog().isShowing());
        // The dialog cannot be cancelled, yet it does offer a positive button.
        assertFalse(blocking.isCancelable());
        assertNotNull(((AlertDialog) blocking.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(Adjust.isEnabled());

        // a later answer without the header (an available region) lifts the block
        StandInBackupApplication.standIns.setRegion(null);
        // doWork runs the worker on the test thread without WorkManager scheduling; the idle after
        // it runs what the answer posts to the main thread.
        TestListenableWorkerBuilder.from(app, UpdateNoticesWorker.class).build().doWork();
        ShadowLooper.idleMainLooper();

        assertTrue(Adjust.isEnabled());
        assertNull(fragments.findFragmentByTag(DIALOG_TAG));
    }
}
