/*
 * Checks IgnoreBatteryOptimizationsActivity, which asks the system to exempt the app from battery
 * optimization and reports the outcome. The @Before step registers a settings activity for the
 * request action with a package data scheme, so the screen's request intent resolves. The exempt
 * helper sets the PowerManager state that the screen reads, and it plays the user's choice before
 * a result is delivered. The tests cover three cases. A granted exemption ends in resultOptimized.
 * A refusal with a done PendingIntent sends that intent while the result stays canceled. An app
 * that is already exempt finishes at once without asking.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.util.PendingIntentsKt;
import jp.co.weltalin.android.ybackup.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IgnoreBatteryOptimizationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's screen that asks the user to exempt an app. */
    @Before
    public void deviceOffersTheExemptionScreen() throws Exception {
        // Registering this component with a filter for the action, the default category and the
        // package scheme lets an implicit intent carrying package:<name> resolve to it.
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings.RequestIgnoreBatteryOptimizations");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    private void exempt(boolean exempt) {
        // Sets whether PowerManager reports this package as exempt; the screen reads it before
        // asking and again when the result comes back.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    @Test
    public void asksTheSystemAndAnswersOkOnceExempt() {
        exempt(false);
        // EXTRA_FROM_SETTING is set and no done intent is given, so the outcome is reported only
        // as a result code.
        IgnoreBatteryOptimizationsActivity screen = Robolectric.buildActivity(IgnoreBatteryOptimizationsActivity.class,
                new Intent(app, IgnoreBatteryOptimizationsActivity.class).putExtra(IgnoreBatteryOptimizationsActivity.EXTRA_FROM_SETTING, true))
                .setup().get();

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        // The request names this app's package as its data URI.
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // The exemption is switched on before the result arrives, as the system would do after the
        // user agrees.
        exempt(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertTrue(screen.isFinishing());
        // resultOptimized is the screen's own result code for a granted exemption.
        assertEquals(IgnoreBatteryOptimizationsActivity.resultOptimized, shadowOf(screen).getResultCode());
    }

    @Test
    public void userKeepsOptimisationAndTheDoneIntentIsSentInsteadOfAResult() {
        exempt(false);
        // A done PendingIntent is attached, and this path sends it instead of relying on the
        // result.
        Intent intent = new Intent(app, IgnoreBatteryOptimizationsActivity.class)
                .putExtra(IgnoreBatteryOptimizationsActivity.EXTRA_DONE_INTENT,
                        PendingIntentsKt.getActivityPendingIntent(app, new Intent(app, MainActivity.class)));
        IgnoreBatteryOptimizationsActivity screen = Robolectric.buildActivity(IgnoreBatteryOptimizationsActivity.class, intent).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The user backs out while the package is still not exempt.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screen.isFinishing());
        // The done intent was sent, which appears as the app starting MainActivity; the screen's
        // own result is left canceled.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void alreadyExemptFinishesWithoutAsking() {
        exempt(true);
        // No extras are given, and the screen still checks the exemption before anything else.
        IgnoreBatteryOptimizationsActivity screen = Robolectric.buildActivity(IgnoreBatteryOptimizationsActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        // Already exempt means no request is started, and the result stays canceled.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
