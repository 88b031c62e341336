package jp.co.weltalin.android.ybackup.provider;

import android.content.AttributionSource;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Another app on the device calling the app's exported providers as Android hands such a call over: through the
 * provider's binder side, under the other app's uid and with its package as the calling package.
 */
final class OtherApp {

    static final String PACKAGE = "com.example.launcher";
    private static final int UID = 10234;

    private OtherApp() {
    }

    static Cursor query(Uri uri, String[] projection) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = PACKAGE;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = PACKAGE;
        other.applicationInfo.uid = UID;
        shadowOf(context.getPackageManager()).installPackage(other);

        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
        ShadowBinder.setCallingUid(UID);
        try {
            AttributionSource caller = new AttributionSource.Builder(UID).setPackageName(PACKAGE).build();
            return client.getLocalContentProvider().getIContentProvider().query(caller, uri, projection, null, null);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
            client.close();
        }
    }
}
