/*
 * Launches MainActivity with the package's launcher intent in the default test state and checks
 * that it finishes itself and starts LoginPromoActivity, which must then build through a full
 * setup.
 */
package jp.co.weltalin.android.ybackup;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherSendsNewUserToLoginPromotion() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Android runs no onStart/onResume for an activity that finishes in onCreate
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        // Runs whatever onCreate posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(main.isFinishing());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginPromoActivity.class.getName(), next.getComponent().getClassName());
        // Passes only if LoginPromoActivity can be created, started and resumed with that intent
        // without throwing.
        Robolectric.buildActivity(LoginPromoActivity.class, next).setup();
    }
}
