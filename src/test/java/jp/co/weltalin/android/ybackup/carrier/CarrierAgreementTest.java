/*
 * Checks the carrier agreement gate that MainActivity applies on Y!mobile and SoftBank builds.
 * Each build is made by an Application subclass that sets a meta-data flag before the app starts.
 * AgreementProvider plays the set-up app's store of agreements and is cleared and registered again
 * before each test. launch() shows the launcher finishing and handing over to the agreement
 * screen. Each test then drives that screen and checks its result code, the agreement stored
 * afterwards, and that the launcher is started again.
 */
package jp.co.weltalin.android.ybackup.carrier;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.carrier.YmobileIntents;
import app.sbm.SbmIntents;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.carrier.sbm.SBMAgreementActivity;
import jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import standin.AgreementProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarrierAgreementTest {

    /** A Y!mobile build: its manifest sets the meta-data is_ym_prein, which the app reads when it starts. */
    public static class YmobileBuild extends StandInBackupApplication {
        @Override
        public void onCreate() {
            // The flag has to be in place before super.onCreate() reads it.
            carrierBuild(this, "is_ym_prein");
            super.onCreate();
        }
    }

    /** A SoftBank build (meta-data is_sbm_prein). */
    public static class SoftbankBuild extends StandInBackupApplication {
        @Override
        public void onCreate() {
            carrierBuild(this, "is_sbm_prein");
            super.onCreate();
        }
    }

    private static void carrierBuild(Application app, String key) {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The package's metaData may be null, so a Bundle is created before the flag is put in.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean(key, true);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The carrier's set-up app, with its agreement provider. */
    @Before
    public void setUpAppInstalled() {
        // The provider's agreements are cleared so no earlier test's values decide this one. It is
        // registered again under its authority for the new application.
        AgreementProvider.clear();
        Robolectric.setupContentProvider(AgreementProvider.class, AgreementProvider.AUTHORITY);
    }

    /** The launcher's screen: on a carrier build without agreement it finishes and starts the agreement. */
    private Intent launch(Class<? extends Activity> agreementScreen) {
        // Only create() runs, since on a carrier build without agreement MainActivity finishes
        // there. The agreement screen is its next started activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent agreement = shadowOf(main).getNextStartedActivity();
        assertEquals(agreementScreen.getName(), agreement.getComponent().getClassName());
        return agreement;
    }

    private void assertLauncherReopened() {
        // The launcher is started again from the application context, not from the agreement
        // screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = YmobileBuild.class)
    public void ymobileAgreementGivenInTheSetUpAppOpensTheAppAtOnce() {
        AgreementProvider.putPackage(app.getPackageName(), true);
        // Since the set-up app has decided and lists this package as agreed, the screen finishes
        // in create() without any dialog.
        AgreementProvider.setDecided(true);

        YmobileAgreementActivity screen = Robolectric.buildActivity(YmobileAgreementActivity.class,
                launch(YmobileAgreementActivity.class)).create().get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertLauncherReopened();
        assertTrue(YmobileIntents.isYmAgreementDone());
    }

    @Test
    @Config(application = YmobileBuild.class)
    public void undecidedSetUpAppShowsTheAppListThenStoresTheAgreement() {
        AgreementProvider.putPackage(app.getPackageName(), false);
        AgreementProvider.setDecided(false);
        YmobileAgreementActivity screen = Robolectric.buildActivity(YmobileAgreementActivity.class,
                launch(YmobileAgreementActivity.class)).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Next leads from the app list to the permissions list.
        dialog.findViewById(R.id.next_button).performClick();
        // the permissions of the listed apps: the user reads to the end, which lets him agree
        ListView permissions = dialog.findViewById(R.id.list);
        ShadowLooper.idleMainLooper();
        // Scrolling to the last item acts as reading to the end, after which accepting is allowed.
        // The looper idles before and after so the list lays out and the scroll is handled.
        permissions.setSelection(permissions.getCount() - 1);
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.accept_button).performClick();

        // The provider stores both the package's agreement and the decided flag as the string
        // "true".
        assertEquals("true", AgreementProvider.valueOf(app.getPackageName()));
        assertEquals("true", AgreementProvider.valueOf(AgreementProvider.DECIDED));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertLauncherReopened();
    }

    @Test
    @Config(application = YmobileBuild.class)
    public void appUnknownToTheSetUpAppIsAskedEachTimeUntilItAgrees() {
        // The provider knows only another package, so this app is asked directly and the same
        // intent is reused for both attempts.
        AgreementProvider.putPackage("com.example.other", true);
        AgreementProvider.setDecided(false);
        Intent agreement = launch(YmobileAgreementActivity.class);

        YmobileAgreementActivity first = Robolectric.buildActivity(YmobileAgreementActivity.class, agreement).setup().get();
        // Disagreeing cancels the screen and leaves the agreement unset.
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree_button).performClick();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
        assertFalse(YmobileIntents.isYmAgreementDone());

        // the second time the agreements come from the cache: the same question again, not the set-up app's list
        YmobileAgreementActivity second = Robolectric.buildActivity(YmobileAgreementActivity.class, agreement).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertTrue(YmobileIntents.isYmAgreementDone());
    }

    @Test
    @Config(application = SoftbankBuild.class)
    public void softbankAgreementDialogOpensTheAppWhenAccepted() {
        SBMAgreementActivity screen = Robolectric.buildActivity(SBMAgreementActivity.class,
                launch(SBMAgreementActivity.class)).setup().get();
        assertFalse(SbmIntents.isSbmAgreementDone());

        // The SoftBank screen shows its agreement as a DialogFragment tagged agreement_fragment,
        // and its positive button accepts.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("agreement_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the screen's result is read.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertLauncherReopened();
        assertTrue(SbmIntents.isSbmAgreementDone());
    }
}
