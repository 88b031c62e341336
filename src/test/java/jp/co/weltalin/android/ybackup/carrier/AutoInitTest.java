/*
 * Plays the carrier's set-up app calling into this app. The set-up app queries a content provider
 * for the app's initialisation status, starts AutoInitActivity, and reads the status report sent
 * back to its dock activity. installSetUpApp must run first: it signs the app and the caller, and
 * whether both carry the same certificate decides if the provider answers at all. askStatus poses
 * as the caller by setting the Binder calling uid and an AttributionSource, and restores the uid
 * afterwards. The tests then follow initialisation through login, a declined carrier agreement and
 * an offline device.
 */
package jp.co.weltalin.android.ybackup.carrier;

import android.app.Activity;
import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;


import app.backup2.GlobalConfig;
import app.initstatus.InitStatus;
import app.initstatus.InitializationStatusXml;
import app.initstatus.model.ApplicationStatus;
import app.initstatus.model.CommandType;
import app.initstatus.model.DockInformation;
import app.initstatus.model.StatusMessage;
import jp.co.weltalin.android.ybackup.carrier.ym.AutoInitActivity;
import jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementActivity;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.AgreementProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The carrier's set-up app (jp.co.weltalin.android.ymsetupman) asks the app's status and starts its initialisation. */
@RunWith(RobolectricTestRunner.class)
public class AutoInitTest {

    private static final Uri STATUS = Uri.parse("content://jp.co.weltalin.android.ybackup.autoinitialization");
    private static final String SET_UP_APP = "jp.co.weltalin.android.ymsetupman";
    private static final String DOCK = SET_UP_APP + ".DockActivity";
    /**
     * The uid given to the installed set-up package and used as the calling uid in askStatus. The
     * two must match for the caller to be linked to that package.
     */
    private static final int SET_UP_APP_UID = 10345;
    /** Stand-in signing certificates (self-signed, DER): the app's, and another maker's. */
    private static final String APP_CERTIFICATE = "MIIB1DCCAT2gAwIBAgIIL+x2jcgflUgwDQYJKoZIhvcNAQELBQAwGjEYMBYGA1UEAxMPU3RhbmQtaW4gc2lnbmVyMCAXDTI2MTIxNjAzMDEzNFoYDzIxMjYxMTIyMDMwMTM0WjAaMRgwFgYDVQQDEw9TdGFuZC1pbiBzaWduZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJTU8zLElnB2vNaLjQlGvUmaoxYgdmQql46jAMhnClXMPe5Q/jYFaZmMC0BKmY7XOGgHRoW5VFSHcqg+QTg5HZuGGu+u1swJKOyNLMhDah0yTU8lX1o0UKuMrzo2GEn2yeDpZvUMULKQH4TGxAsmUt2Vp4a6B/cGz9K2Ua1eMoE3AgMBAAGjITAfMB0GA1UdDgQWBBRa8IJSKzpkvlh8rUJniUgNDzYGHTANBgkqhkiG9w0BAQsFAAOBgQBSWIjK+5vHf+pfXW4wrcz/75cAGTKh2kfW1bVdOR3ptSnWm4byut4p0dRf6GY5djrApgNUy+p6HtZwK9w6853VifAbfoOwRqRiG55G45L/fp0PqvPXJae8SyzwOUvwt41Ht4Z9m48cXM3f0N1J9Xlz8o+ZVNNJLyWKbaZyuU6B4A==";
    /**
     * A different certificate from APP_CERTIFICATE. A caller signed with it gets no answer, as
     * callerSignedByAnotherMakerGetsNoAnswer checks.
     */
    private static final String OTHER_CERTIFICATE = "MIIBzjCCATegAwIBAgIIP0NTlvPDNwgwDQYJKoZIhvcNAQELBQAwFzEVMBMGA1UEAxMMT3RoZXIgc2lnbmVyMCAXDTI2MTIxNjAzMjc1M1oYDzIxMjYxMTIyMDMyNzUzWjAXMRUwEwYDVQQDEwxPdGhlciBzaWduZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJwj4Mz7Os4etfEkTfhtGtkHSUxpAIJILqOGW2PYZseb3NPkc+2nVVGOvy3IshTywSdkkxjheDITTjF5c55F6GbXa/+923t9iIYii4QLApfiR3IW0fOAU6jrIkBN7FdTuMEdEegnZKKL0Rkc91rwY1sRjjvuFCPkyS0h0qM20UaJAgMBAAGjITAfMB0GA1UdDgQWBBQcbuRxi5aSJ9p2y1LivdKpcsr67jANBgkqhkiG9w0BAQsFAAOBgQBDZ/V0zuLgiiychF/RtZ8bgTko1XmgDzGFFkM2t6KwDdf7fQQI1fGc7ibdPHqi0L9dOkIn8hr7YIhli7QPBr4nx2QImUl0n/gkGtSOpMyP3aI46YFSATEALfBZHI7QODsE1TLHr32HCT3QIxcK3oQjafzJlb1C6MAI4D2mqE2rTg==";

    private final Application app = RuntimeEnvironment.getApplication();

    private static void sign(PackageInfo info, String certificate) {
        // The certificate is set both as legacy signatures and in signingInfo, so either
        // PackageManager view returns the same one.
        Signature[] signatures = {new Signature(Base64.decode(certificate, Base64.DEFAULT))};
        info.signatures = signatures;
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signatures);
    }

    /** The app is signed with APP_CERTIFICATE; the set-up app is installed, signed with the given certificate. */
    private void installSetUpApp(String certificate) {
        // The app's own package gets APP_CERTIFICATE, giving the caller's certificate something to
        // be matched against.
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), APP_CERTIFICATE);
        PackageInfo setUpApp = new PackageInfo();
        setUpApp.packageName = SET_UP_APP;
        setUpApp.applicationInfo = new ApplicationInfo();
        setUpApp.applicationInfo.packageName = SET_UP_APP;
        setUpApp.applicationInfo.uid = SET_UP_APP_UID;
        sign(setUpApp, certificate);
        shadowOf(app.getPackageManager()).installPackage(setUpApp);
    }

    /**
     * Builds a request with API version "010000". Dock information, naming where the report goes
     * back, is added only when a dock activity is given.
     */
    private static StatusMessage request(CommandType kind, String dockActivity) {
        StatusMessage request = new StatusMessage();
        request.setApiVersion("010000");
        request.setApiDataKind(kind);
        if (dockActivity != null) {
            DockInformation dock = new DockInformation();
            dock.setDockPackageName(SET_UP_APP);
            dock.setDockActivityName(dockActivity);
            request.setDockInformation(dock);
        }
        return request;
    }

    /** The set-up app queries the app's status provider, as Android hands over a call from another app. */
    private ApplicationStatus askStatus() {
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(STATUS);
        // Without this, the provider would see the test's own uid as the caller instead of the
        // set-up app's.
        ShadowBinder.setCallingUid(SET_UP_APP_UID);
        // Calls the provider's IContentProvider directly with an AttributionSource naming the
        // set-up package. The request XML travels in the SQL query bundle's selection.
        try (Cursor cursor = client.getLocalContentProvider().getIContentProvider().query(
                new AttributionSource.Builder(SET_UP_APP_UID).setPackageName(SET_UP_APP).build(), STATUS, null,
                ContentResolver.createSqlQueryBundle(
                        InitializationStatusXml.toXml(request(CommandType.COMMAND_REQUEST_APPLICATION_STATUS, null)), null, null),
                null)) {
            // A null cursor means the provider refused the caller, so askStatus returns null.
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            // The answer XML sits in column 0 of the first row, and it must be the result kind for
            // a status request.
            StatusMessage answer = InitializationStatusXml.fromXml(cursor.getString(0));
            assertEquals(CommandType.RESULT_REQUEST_APPLICATION_STATUS, answer.getApiDataKind());
            return answer.getPackageStatuses().get(0);
        } catch (Exception e) {
            // Wraps the checked exceptions from the query so callers need no throws clause.
            throw new IllegalStateException(e);
        } finally {
            // Restores the test's own uid in finally, even when the query throws, so later calls
            // are not taken as coming from the set-up app.
            ShadowBinder.setCallingUid(Process.myUid());
            client.close();
        }
    }

    /** The set-up app starts the initialisation activity the status named, with its request. */
    private AutoInitActivity startInitialisation() {
        // Uses the same flags the status advertises, as the first test checks at its flags
        // assertion.
        Intent intent = new Intent().setClassName(app, AutoInitActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(InitStatus.EXTRA_STATUS_MESSAGE,
                        InitializationStatusXml.toXml(request(CommandType.COMMAND_REQUEST_APPLICATION_STATUS, DOCK)));
        return Robolectric.buildActivity(AutoInitActivity.class, intent).setup().get();
    }

    /** The report the app sends back to the set-up app's dock activity when it is done. */
    private static boolean reportedDone(Activity initialisation) {
        // The initialisation screen must already be finishing when its report is read.
        assertTrue(initialisation.isFinishing());
        Intent report;
        // Skips other started activities, such as the login screen, until the one aimed at the
        // dock. Its done flag must agree with the result code, OK or CANCELED.
        while ((report = shadowOf(initialisation).getNextStartedActivity()) != null) {
            if (DOCK.equals(report.getComponent().getClassName())) {
                StatusMessage message = InitializationStatusXml.fromXml(report.getStringExtra(InitStatus.EXTRA_STATUS_MESSAGE));
                assertEquals(CommandType.COMMAND_REPORT_APPLICATION_STATUS, message.getApiDataKind());
                boolean done = message.getPackageStatuses().get(0).isInitializationIsDone();
                assertEquals(done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(initialisation).getResultCode());
                return done;
            }
        }
        throw new AssertionError("no report to the dock");
    }

    @Test
    public void setUpAppLearnsTheAppIsNotInitialisedUntilTheUserLogsIn() {
        installSetUpApp(APP_CERTIFICATE);

        ApplicationStatus status = askStatus();
        assertEquals(app.getPackageName(), status.getId());
        assertTrue(status.isAutoInitializationSupported());
        assertTrue(status.isInitializationStatusSupported());
        assertEquals(AutoInitActivity.class.getName(), status.getInitializationActivityName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, status.getInitializationActivityIntentFlags());
        // Before any login the app reports that it is not initialised. Right after Login.logIn()
        // the same query reports done.
        assertFalse(status.isInitializationIsDone());

        Login.logIn();
        assertTrue(askStatus().isInitializationIsDone());
    }

    @Test
    public void callerSignedByAnotherMakerGetsNoAnswer() {
        installSetUpApp(OTHER_CERTIFICATE);

        assertNull(askStatus());
    }

    @Test
    public void initialisationLogsTheUserInThenSetsRegularBackupAndReportsDone() {
        installSetUpApp(APP_CERTIFICATE);
        AutoInitActivity initialisation = startInitialisation();
        // With no user logged in, initialisation first starts the login screen for a result.
        ShadowActivity.IntentForResult login = shadowOf(initialisation).getNextStartedActivityForResult();
        assertEquals(LoginPromoActivity.class.getName(), login.intent.getComponent().getClassName());

        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        // Regular backup is switched off before the login result arrives, so the checks below
        // prove the activity turned it on.
        config.setRegularBackupSetting(false);
        shadowOf(initialisation).receiveResult(login.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertTrue(reportedDone(initialisation));
        assertTrue(config.isRegularBackupSetting());
        assertTrue(config.isRegularBackupTarget("vcf"));
        assertTrue(config.isRegularBackupTarget("image"));
        // Of the three targets checked, only vcf and image are turned on; video stays off.
        assertFalse(config.isRegularBackupTarget("video"));
    }

    @Test
    @Config(application = CarrierAgreementTest.YmobileBuild.class)
    public void declinedCarrierAgreementIsReportedAsNotDone() {
        // An empty agreement provider leaves the Y!mobile build without an agreement, so the
        // agreement screen comes first.
        AgreementProvider.clear();
        installSetUpApp(APP_CERTIFICATE);
        AutoInitActivity initialisation = startInitialisation();
        ShadowActivity.IntentForResult agreement = shadowOf(initialisation).getNextStartedActivityForResult();
        assertEquals(YmobileAgreementActivity.class.getName(), agreement.intent.getComponent().getClassName());

        // A canceled agreement ends initialisation with a not-done report and RESULT_CANCELED.
        shadowOf(initialisation).receiveResult(agreement.intent, Activity.RESULT_CANCELED, null);

        assertFalse(reportedDone(initialisation));
    }

    @Test
    public void offlineInitialisationEndsNotDone() {
        installSetUpApp(APP_CERTIFICATE);
        // With no active network, initialisation ends not done without starting any screen for a
        // result.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(reportedDone(startInitialisation()));
    }
}
