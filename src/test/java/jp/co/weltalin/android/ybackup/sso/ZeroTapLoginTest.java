package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import app.login4.LoginSession;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sdk.ISharedDataService;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sso.ZeroTapLoginActivity;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.start.StandInBackupApplication.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The zero-tap login that the login promotion starts first: another app signed like this one shares its user's
 * login through its SharedDataService; slogin and the silent login log that user in without a login form.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroTapLoginTest {

    /**
     * Package name of the peer app; it only has to differ from this app's own.
     */
    private static final String PEER = "jp.co.weltalin.android.peer";
    /**
     * Set as the sole signature of both this app and the peer in installPeerSharing.
     */
    private static final Signature OURS = new Signature("0a0b0c");

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anotherAppsSharedLoginLogsTheUserInWithoutAForm() {
        // The shared data pairs this snonce with an ID token issued for the same snonce and the
        // app's client ID.
        String snonce = "peer-snonce";
        String idToken = signIn.issueTokens(SignInServer.DEFAULT_YID, YJLoginManager.getInstance().getClientId(), snonce).get("id_token");
        installPeerSharing(new SharedData(snonce, idToken));

        // setup() runs create through resume; the promotion's start of the account screen is read
        // from its shadow next.
        LoginPromoActivity promo = Robolectric.buildActivity(LoginPromoActivity.class).setup().get();
        ShadowActivity.IntentForResult accountStart = shadowOf(promo).getNextStartedActivityForResult();
        Activity account = Login.open(accountStart.intent);
        ShadowActivity.IntentForResult zeroTapStart = shadowOf(account).getNextStartedActivityForResult();
        // Zero-tap must be the first screen the account screen starts for a result.
        assertEquals(ZeroTapLoginActivity.class.getName(), zeroTapStart.intent.getComponent().getClassName());
        Activity zeroTap = Login.open(zeroTapStart.intent);
        // The zero-tap screen is only waited on after AppBrowser.answerHiddenWebView has dealt
        // with its WebView.
        AppBrowser.answerHiddenWebView(zeroTap);
        Login.waitFor(zeroTap::isFinishing);
        // The zero-tap's code and intent go back to the account screen, which then finishes with
        // its own code.
        shadowOf(account).receiveResult(zeroTapStart.intent, shadowOf(zeroTap).getResultCode(), shadowOf(zeroTap).getResultIntent());
        Login.waitFor(account::isFinishing);
        // The promotion gets only the account's result code, with null data.
        shadowOf(promo).receiveResult(accountStart.intent, shadowOf(account).getResultCode(), null);

        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertTrue(promo.isFinishing());
        assertEquals(SignInServer.DEFAULT_YID, LoginSession.getYid(context));
        assertEquals(SignInServer.DEFAULT_YID, signIn.userIdForAccessToken(LoginSession.getAccessToken(context)));
    }

    /** Installs the other app, signed like this one, whose SharedDataService hands data over. */
    private void installPeerSharing(SharedData data) {
        // getInternalMutablePackageInfo edits the package info Robolectric holds for this app, so
        // its signature becomes OURS as well.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{OURS};
        // The service's class name sits inside the peer's package.
        ComponentName service = new ComponentName(PEER, "jp.co.weltalin.yconnect.sdk.SharedDataService");
        PackageInfo peer = new PackageInfo();
        peer.packageName = PEER;
        peer.applicationInfo = new ApplicationInfo();
        peer.applicationInfo.packageName = PEER;
        peer.signatures = new Signature[]{OURS};
        ServiceInfo info = new ServiceInfo();
        info.packageName = PEER;
        info.name = service.getClassName();
        info.applicationInfo = peer.applicationInfo;
        peer.services = new ServiceInfo[]{info};
        // Makes the peer and its single service visible to package queries.
        pm.installPackage(peer);
        // Robolectric binds only the binders it is given. Binding to this component returns the
        // stub, whose loadData returns data; saveData and clearData do nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new ISharedDataService.Stub() {
            @Override
            public SharedData loadData() {
                return data;
            }

            @Override
            public void saveData(SharedData shared) {
            }

            @Override
            public void clearData() {
            }
        });
    }
}
