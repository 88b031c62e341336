/*
 * Binds SharedDataService as if from another installed app and calls its ISharedDataService
 * interface directly. bindFrom gives this app the signature OURS and installs the calling package
 * with its own uid and signature. It also sets the Binder calling uid, so the service's calls
 * arrive with that uid. A caller signed with OURS reads the snonce and session id, writes the
 * snonce, v2 token and FIDO log into SecureAccountStore, and clears data. A caller with another
 * signature gets null from loadData, and its saveData changes nothing.
 */
package jp.co.weltalin.android.ybackup.sso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import app.account.SecureAccountStore;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sdk.ISharedDataService;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sdk.SharedDataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * SharedDataService, bound by another app: the login data (snonce, shared ID tokens, FIDO log) for apps signed
 * like this one, nothing for others.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDataServiceTest {

    /**
     * The signature bindFrom gives this app's own package; a peer installed with the same
     * signature counts as signed like the app.
     */
    private static final Signature OURS = new Signature("0a0b0c");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The store the service reads and writes; the test checks it directly.
     */
    private final SecureAccountStore store = SecureAccountStore.getInstance();

    @Test
    public void peerSignedLikeTheAppSharesItsLoginData() throws RemoteException {
        Login.logIn();
        ISharedDataService peer = bindFrom("jp.co.weltalin.android.peer", 10101, OURS);

        SharedData data = peer.loadData();
        // The refresh-token field carries the stored snonce, and the id-token field carries the
        // current session id.
        assertEquals(store.getSnonce(context), data.getRefreshToken());
        assertEquals(YJLoginManager.getInstance().getCurrentSessionId(context), data.getIdToken());

        // The last argument is a JSON map of FIDO log entries by key, here one entry with failure
        // time 5 and promotion time 7.
        peer.saveData(new SharedData("v1-token", "peer-snonce", "v2-token",
                "{\"key\":{\"fido_last_failure_time\":5,\"fido_last_promotion_time\":7}}"));
        assertEquals("peer-snonce", store.getSnonce(context));
        assertEquals("v2-token", store.getV2SharedIdToken(context));
        // Only the promotion time is checked; the 7 comes from fido_last_promotion_time above.
        assertEquals(7L, store.getFidoLogList(context).get("key").getLastPromotionTime());

        // clearData empties the id token but, per the next line, keeps the snonce.
        peer.clearData();
        assertNull(peer.loadData().getIdToken());
        assertEquals("peer-snonce", peer.loadData().getRefreshToken());
    }

    @Test
    public void appSignedOtherwiseGetsNothing() throws RemoteException {
        Login.logIn();
        String snonce = store.getSnonce(context);
        ISharedDataService stranger = bindFrom("com.example.stranger", 10102, new Signature("0d0e0f"));

        // A caller with a different signature gets null rather than empty data.
        assertNull(stranger.loadData());
        stranger.saveData(new SharedData("", "stranger-snonce", "", ""));
        // The stranger's save leaves the stored snonce as it was.
        assertEquals(snonce, store.getSnonce(context));
    }

    /** Installs the calling app and binds the service as that app would (the calls then come with its uid). */
    private ISharedDataService bindFrom(String packageName, int uid, Signature signature) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Gives this app's own package the signature OURS, which the peer test matches and the
        // stranger test does not.
        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{OURS};
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.uid = uid;
        app.signatures = new Signature[]{signature};
        pm.installPackage(app);
        // Maps the uid back to the package, so a lookup by the calling uid finds the installed
        // caller.
        pm.setPackagesForUid(uid, packageName);
        // Binder calls on this thread now report uid as their caller.
        ShadowBinder.setCallingUid(uid);
        Intent bind = new Intent().setClassName(context, SharedDataService.class.getName());
        // The service is created and bound directly; asInterface on a local Binder returns the
        // Stub itself, so calls run in process.
        return ISharedDataService.Stub.asInterface(Robolectric.buildService(SharedDataService.class, bind).create().get().onBind(bind));
    }
}
