package jp.co.weltalin.android.ybackup.start;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.robolectric.Robolectric;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.base.ApplicationBase;
import app.prefs.ServerUrl;
import jp.co.weltalin.android.ybackup.BackupApplication;
import jp.co.weltalin.yconnect.sdk.SharedDataService;
import standin.SignInServer;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application under Robolectric (robolectric.properties): the manifest's BackupApplication, started after the
 * stand-in servers of stubs/standin, with the setting server_url pointing at them in the application's meta-data,
 * where the app reads it. Tests reach the stand-ins through {@link #standIns} and {@link #signIn}.
 */
public class StandInBackupApplication extends BackupApplication {

    /**
     * The app's process-wide singletons (class#field) that hold the application's context, its settings or the
     * account: Robolectric keeps static fields from one test to the next, so each is emptied when a test's
     * application ends and the next application builds it again from its own context.
     */
    private static final String[] SINGLETONS = {
            "app.prefs.PrefsStore#store",
            "app.backup2.GlobalConfig#singleton",
            "app.keystore.SecureCipherHolder#instance",
            "jp.co.weltalin.yconnect.YJLoginManager#instance",
            "jp.co.weltalin.yconnect.YJLoginManager#sdkInitialized",
            "app.login4.LoginSession#loginManager",
            "app.login4.LoginSession#listener",
            "app.boxinfo.BoxInfoApi#instance",
            "app.boxinfo.CachingBoxInfoSource#instance",
            "app.boxinfo.BoxInfoPreferences#instance",
            "app.backup.space.CloudStorageHolder#instance",
            "app.database.BackupInfoDatabase#instance",
            "app.database.BackupCacheDatabase#instance",
            "app.database.ImageFilesDatabase#instance",
            "app.database.VideoFilesDatabase#instance",
            "app.database.VcfFilesDatabase#instance",
            "jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDatabase#instance",
            "jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate#instance",
            "app.media.db.MediaFilesDbHelper#instance",
            "app.media.index.SqliteMediaRepository#instance",
            "app.media.index.DelegatingMediaRepository#instance",
            "app.versioncheck.VersionCheckStore#instance",
            "app.versioncheck.UpdateCheckRepository#INSTANCE",
            "app.session.UpdateFlagHolder#instance",
            "jp.co.weltalin.android.ybackup.carrier.sbm.SbmAgreementPrefs#instance",
            "jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementPrefs#instance",
            // the view models' default factory keeps the first application it was given
            "androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory#_instance",
            "app.customtabs2.ChromeCustomTabs#instance",
            "app.customtabs2.ChromeCustomTabs#packageNameCache",
            "app.permissions.AgreementManager#loaded",
    };

    /**
     * Instance fields (class#static field#instance field) emptied instead, where the instance itself stays: other
     * classes keep it in static final fields (app.login.LoginHelper keeps the account store), so it must drop the
     * last test's settings and key and take the next application's.
     */
    private static final String[] KEPT_INSTANCES = {
            "app.account.SecureAccountStore#INSTANCE#settings",
            "app.account.SecureAccountStore#INSTANCE#secretKey",
    };

    public static StandIns standIns;
    public static SignInServer signIn;

    @Override
    public void onCreate() {
        standIns = StandIns.start();
        signIn = SignInServer.mountOn(standIns);
        // The app parses the API's dates with the pattern ZZZZZ, which Android reads as +09:00 but the JVM under
        // Robolectric only as +0900: the stand-in writes that form here.
        standIns.storage().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", TimeZone.getTimeZone("Asia/Tokyo"));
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
        // WorkManager as androidx.startup gives it to the app on Android, in its test form (tests that need other
        // executors initialise it again)
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        super.onCreate();
        // Android creates the app's own service when the app binds it (the login SDK hands its shared data to it);
        // Robolectric binds only the binders it is given.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SharedDataService.class),
                Robolectric.setupService(SharedDataService.class).onBind(null));
    }

    /** Robolectric ends each test's application here: stop the servers, and let the next test build a new one. */
    @Override
    public void onTerminate() {
        standIns.stop();
        try {
            Field instance = ApplicationBase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            for (String singleton : SINGLETONS) {
                String[] classAndField = singleton.split("#");
                Field field = Class.forName(classAndField[0], false, getClassLoader()).getDeclaredField(classAndField[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == Boolean.class || field.getType() == boolean.class ? Boolean.FALSE : null);
            }
            for (String kept : KEPT_INSTANCES) {
                String[] parts = kept.split("#");
                Field holder = Class.forName(parts[0], false, getClassLoader()).getDeclaredField(parts[1]);
                holder.setAccessible(true);
                Object keptInstance = holder.get(null);
                if (keptInstance != null) {
                    Field field = keptInstance.getClass().getDeclaredField(parts[2]);
                    field.setAccessible(true);
                    field.set(keptInstance, null);
                }
            }
            // FileProvider keeps each authority's roots (under this test's data directory) in a static map
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }
}
