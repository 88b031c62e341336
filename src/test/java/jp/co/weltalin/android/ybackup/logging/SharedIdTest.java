/*
 * Tests that the custom-log SDK's DUID service and shared-id provider answer a caller signed like
 * this app and refuse one signed otherwise. setUp gives the app's own package a signature, then
 * installs a sibling package with that same signature and a stranger with a different one, each
 * under a fixed uid. Each test sets the Binder calling uid before a call, so the SDK's checks see
 * that package as the caller.
 */
package jp.co.weltalin.android.ybackup.logging;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import jp.co.weltalin.android.customlog.CustomLogAppSharedIdProvider;
import jp.co.weltalin.android.customlog.CustomLogDataShareService;
import jp.co.weltalin.android.customlog.ICustomLogDataShareService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the custom-log SDK shares with the maker's other apps: the DUID through CustomLogDataShareService and the shared
 * id (the B cookie) through CustomLogAppSharedIdProvider. Both answer only apps signed like this one; the tests play
 * such a sibling app and a stranger.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedIdTest {

    /**
     * Each uid is mapped to its package in install, so a lookup by calling uid finds that package
     * and its signature.
     */
    private static final int SIBLING_UID = 10101;
    private static final int STRANGER_UID = 10102;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Signature maker = new Signature("0a0b0c0d");
        // The app's own package gets the sibling's signature, so comparing the two finds them
        // equal, while the stranger's differs.
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), maker);
        install("jp.co.weltalin.android.sibling", SIBLING_UID, maker);
        install("com.example.stranger", STRANGER_UID, new Signature("01020304"));
    }

    @Test
    public void theDuidIsSharedWithSameSignatureAppsOnly() throws Exception {
        CustomLogDataShareService service = Robolectric.buildService(CustomLogDataShareService.class).create().get();
        // The calls go to the service's own binder, so the checks it runs read the calling uid set
        // with ShadowBinder below.
        ICustomLogDataShareService remote = ICustomLogDataShareService.Stub.asInterface(service.onBind(new Intent()));

        ShadowBinder.setCallingUid(SIBLING_UID);
        assertTrue(remote.setDuid("duid-of-the-maker", 1000L));
        // The stored DUID has timestamp 1000; 2000 is later, so setDuid returns false and the
        // first value stays.
        assertFalse("only an older DUID replaces the stored one", remote.setDuid("newer", 2000L));
        assertEquals("duid-of-the-maker", remote.getDuid().get("yssens_duid"));

        ShadowBinder.setCallingUid(STRANGER_UID);
        // The stranger's 500 is older than 1000 and would otherwise replace the DUID, so the false
        // here comes from the signature check; the stranger's read then returns no DUID either.
        assertFalse(remote.setDuid("strangers", 500L));
        assertEquals("", remote.getDuid().get("yssens_duid"));
    }

    @Test
    public void theSharedIdIsReadableBySameSignatureAppsOnly() throws Exception {
        // the page-view SDK keeps the B cookie the beacon server set
        app.getSharedPreferences("jp.co.weltalin.customlogpv", 0).edit()
                .putString("shared_bcookie", "b-cookie").putLong("shared_bcookie_timestamp", 1234L).commit();
        // Robolectric does not create this provider, so it is attached by hand, exported under the
        // app's authority.
        ContentProvider provider = new CustomLogAppSharedIdProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".appsharedidprovider";
        info.exported = true;
        provider.attachInfo(app, info);
        Uri uri = Uri.parse("content://" + info.authority + "/appsharedid");

        // Try-with-resources closes the cursor; its row carries both values written to the
        // preferences above.
        try (Cursor row = query(provider, uri, "jp.co.weltalin.android.sibling", SIBLING_UID)) {
            assertTrue(row.moveToFirst());
            assertEquals("b-cookie", row.getString(row.getColumnIndexOrThrow("app_shared_id")));
            assertEquals(1234L, row.getLong(row.getColumnIndexOrThrow("timestamp")));
        }
        try {
            // Refusal arrives as a SecurityException, so reaching fail means the stranger got an
            // answer.
            query(provider, uri, "com.example.stranger", STRANGER_UID);
            fail("a stranger read the shared id");
        } catch (SecurityException expected) {
            // refused
        }
    }

    /** A query as it arrives from another app through Binder, with that app as the caller. */
    private static Cursor query(ContentProvider provider, Uri uri, String callerPackage, int callerUid) throws Exception {
        // The Binder uid and the AttributionSource name the same caller, and getIContentProvider
        // takes the path a query from another app takes.
        ShadowBinder.setCallingUid(callerUid);
        AttributionSource caller = new AttributionSource.Builder(callerUid).setPackageName(callerPackage).build();
        return provider.getIContentProvider().query(caller, uri, null, null, null);
    }

    private void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        sign(info, signature);
        // installPackage does not tie a uid to a package; setPackagesForUid does, for lookups by
        // calling uid.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    private static void sign(PackageInfo info, Signature signature) {
        // Both the signatures field and signingInfo are set, so a check that reads either one
        // finds the same signature.
        info.signatures = new Signature[] {signature};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signature});
    }
}
