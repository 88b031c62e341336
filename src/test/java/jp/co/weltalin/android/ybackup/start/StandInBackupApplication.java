package jp.co.weltalin.android.ybackup.start;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.lang.reflect.Field;

import app.base.ApplicationBase;
import app.prefs.PrefsStore;
import app.prefs.ServerUrl;
import jp.co.weltalin.android.ybackup.BackupApplication;
import standin.SignInServer;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application under Robolectric (robolectric.properties): the manifest's BackupApplication, started after the
 * stand-in servers of stubs/standin, with the setting server_url pointing at them in the application's meta-data,
 * where the app reads it. Tests reach the stand-ins through {@link #standIns} and {@link #signIn}.
 */
public class StandInBackupApplication extends BackupApplication {

    public static StandIns standIns;
    public static SignInServer signIn;

    @Override
    public void onCreate() {
        standIns = StandIns.start();
        signIn = SignInServer.mountOn(standIns);
        ApplicationInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(ServerUrl.KEY, standIns.baseUrl());
        // Firebase sessions bind their service and message it from a background thread; Robolectric binds no binder
        // unless given one, and the resulting NullPointerException reaches Crashlytics, which ends the process.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        super.onCreate();
    }

    /** Robolectric ends each test's application here: stop the servers, and let the next test build a new one. */
    @Override
    public void onTerminate() {
        standIns.stop();
        try {
            Field instance = ApplicationBase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // PrefsStore keeps the first store it was given, and with it that test's server_url
            Field store = PrefsStore.class.getDeclaredField("store");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }
}
