/*
 * Each test writes an update.json body into StandInBackupApplication.standIns.files() under
 * StaticFiles.UPDATE, opens LoginPromoActivity, waits for the notice dialog, presses a button and
 * checks what follows. For a normal notice, the positive button must start a view of its market
 * Uri. A fresh check through ComponentFactory's use case must then report that the interval has
 * not passed. For a forced notice, the negative button must move the task to the back. The two
 * tests take different notice ids from notice().
 */
package jp.co.weltalin.android.ybackup.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.ComponentFactory;
import app.executor.UseCase;
import app.update2.Param;
import app.update2.UpdateCheckState;
import app.update2.UpdateCheckTrigger;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import standin.StaticFiles;

/** A screen coming to the front checks update.json and shows the notice that fits this app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeDialogTest {

    /**
     * Builds update.json with a single notice in which only the id and Type vary; Interval 24 is
     * the span within which the first test expects the same notice to be held back.
     */
    private static String notice(long id, String type) {
        return "{\"Notices\":[{\"Id\":" + id + ",\"Interval\":24,\"Type\":\"" + type + "\",\"Title\":\"New version\","
                + "\"Message\":\"Please update\",\"Target\":{\"AppVersionPattern\":\"2.*\"},\"Actions\":["
                + "{\"Label\":\"Update\",\"Uri\":\"market://details?id=jp.co.weltalin.android.ybackup\",\"Type\":\"positive\"},"
                + "{\"Label\":\"Not now\",\"Type\":\"negative\"}]}]}";
    }

    /** Opens the first screen and waits for the update notice that its background check brings. */
    private static AlertDialog openScreenAndWaitForNotice(AtomicReference<LoginPromoActivity> screen) throws InterruptedException {
        // The check runs off the main thread, so the loop alternates running the main looper with
        // 50 ms sleeps, up to 100 times (about five seconds of sleeping), before failing with an
        // AssertionError.
        screen.set(Robolectric.buildActivity(LoginPromoActivity.class).setup().get());
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager()
                    .findFragmentByTag("update_notification_dialog");
            // The fragment can be found before its dialog exists; returning only when both are
            // present keeps callers from getting null.
            if (dialog != null && dialog.getDialog() != null) {
                return (AlertDialog) dialog.getDialog();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no update notice shown");
    }

    @Test
    public void normalNoticeOpensTheStoreAndWaitsItsInterval() throws Exception {
        StandInBackupApplication.standIns.files().put(StaticFiles.UPDATE, notice(7001, "normal"));
        AtomicReference<LoginPromoActivity> screen = new AtomicReference<>();

        AlertDialog dialog = openScreenAndWaitForNotice(screen);
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work the click posts run before the started activity is read.
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.weltalin.android.ybackup", store.getDataString());

        // shown once: until its 24 hours have passed the same notice is not shown again
        Application app = RuntimeEnvironment.getApplication();
        // An AtomicReference lets the anonymous callback hand the state out; the assertion reads
        // it right after execute returns, so it expects onResult to have run by then.
        AtomicReference<UpdateCheckState> state = new AtomicReference<>();
        // Runs the same check a screen would, with UpdateCheckTrigger.ACTIVITY, right after the
        // notice was shown.
        ComponentFactory.createBackupTaskManagerAsync(app).execute(new UseCase.Callback<UpdateCheckState>() {
            @Override
            public void onResult(UpdateCheckState result) {
                state.set(result);
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }

            @Override
            public void onComplete() {
            }
        }, new Param(false, UpdateCheckTrigger.ACTIVITY));
        assertEquals(UpdateCheckState.NotPassedIntervalNotice.INSTANCE, state.get());
    }

    @Test
    public void declinedForcedNoticeSendsTheAppToTheBack() throws Exception {
        StandInBackupApplication.standIns.files().put(StaticFiles.UPDATE, notice(7002, "force"));
        AtomicReference<LoginPromoActivity> screen = new AtomicReference<>();

        AlertDialog dialog = openScreenAndWaitForNotice(screen);
        // A forced notice still offers its update button.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Checked before the click so that the later true can only come from pressing the negative
        // button.
        assertFalse(shadowOf(screen.get()).isTaskMovedToBack());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(screen.get()).isTaskMovedToBack());
    }
}
