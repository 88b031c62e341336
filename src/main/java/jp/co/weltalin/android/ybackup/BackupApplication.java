/*
 * Application class whose onCreate sets up process-wide singletons, preferences, databases,
 * analytics and notification channels, then runs migrateVersionCodes. initComponents, which
 * schedules background workers and starts tracking setup, runs only if both carrier agreement
 * checks pass. initComponents is static and takes its context and application as parameters
 * instead of using this instance.
 */
package jp.co.weltalin.android.ybackup;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.AcookieInitializer;
import app.analytics.AdjustSetup;
import app.analytics.AnalyticsLogger;
import app.analytics.InstallReferrerTracker;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.analytics.TokenMigrationTracker;

import app.backup2.GlobalConfig;

import app.base.ApplicationBase;

import app.carrier.YmobileIntents;

import core.ActivityLifecycleHandler;

import app.database.BackupCacheDatabase;
import app.database.BackupInfoDatabase;
import app.database.ImageFilesDatabase;
import app.database.VcfFilesDatabase;
import app.database.VideoFilesDatabase;

import app.login4.LoginSession;

import app.prefs.PrefsStore;

import app.sbm.SbmIntents;

import startup.LaunchInitializer;

import app.update.AvailableAreaCheckInitializer;

import app.util.CrashReporter;

import jp.co.weltalin.android.ybackup.backup.trigger.BackupTriggerWorker;
import jp.co.weltalin.android.ybackup.carrier.sbm.SbmAgreementPrefs;
import jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementPrefs;
import jp.co.weltalin.android.ybackup.dailylog.DailyLogWorker;
import jp.co.weltalin.android.ybackup.restore.delete.DeleteTemporaryVcfWorker;
import jp.co.weltalin.android.ybackup.serviceinfo.FetchServiceInfoWorker;
import jp.co.weltalin.android.ybackup.updatecheck.worker.UpdateNoticesWorker;

import notification.channel.NotificationChannels;

public class BackupApplication extends ApplicationBase {

    /**
     * The returned manager is discarded; only the call itself is made here.
     */
    private void initLoginSession() {
        LoginSession.getLoginManager(getApplicationContext());
    }

    /**
     * The crash reporter is enabled only when isYmAgreementDone and isSbmAgreementDone are both true.
     * The same value decides whether onCreate continues to initComponents.
     */
    private boolean updateAgreementState() {
        boolean isYmAgreementDone = YmobileIntents.isYmAgreementDone();
        // The Sbm check runs only when the Ym check is true. Example: Ym done and Sbm not done
        // gives false, so the crash reporter is initialized disabled and onCreate stops before
        // initComponents.
        boolean isCrashReporterEnabled = isYmAgreementDone && SbmIntents.isSbmAgreementDone();
        initCrashReporter(isCrashReporterEnabled);
        return isCrashReporterEnabled;
    }

    private void initCrashReporter(boolean enable) {
        CrashReporter.initialize(this, enable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Forces the light theme whatever the system night setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        initLoginSession();
        AvailableAreaCheckInitializer.initialize(this);
        AnalyticsLogger.start(this);
        ScreenViewTracker.init(this);
        ScreenLogger.init(this);
        // Created here with getInstance; the peekInstance calls later in this method and in
        // MainActivity run after this.
        GlobalConfig.getInstance(getApplicationContext());
        YmobileAgreementPrefs.getInstance(this);
        SbmAgreementPrefs.getInstance(this);
        PrefsStore.init(this);
        BackupInfoDatabase.initialize();
        ImageFilesDatabase.initialize();
        VcfFilesDatabase.initialize();
        VideoFilesDatabase.initialize();
        BackupCacheDatabase.initialize();
        // Notification channels exist only from API level 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels.createChannels(this);
        }

        // Runs after the preferences and databases above are initialized.
        GlobalConfig.peekInstance().migrateVersionCodes();
        // When this is false, none of the workers or tracking setup in initComponents are started
        // by onCreate.
        if (!updateAgreementState()) {
            return;
        }
        initComponents(this, this);
    }

    /**
     * アプリの利用に必要なコンポーネントを初期化します.
     *
     * @param context Context
     * @param application Application
     */
    public static void initComponents(Context context, Application application) {
        // Most calls get the application context; InstallReferrerTracker alone receives the
        // context as passed in.
        Context appContext = context.getApplicationContext();
        TokenMigrationTracker.trackTokenMigration(appContext);
        AcookieInitializer.initialize(appContext);

        UpdateNoticesWorker.scheduleWorkRequest(appContext);
        FetchServiceInfoWorker.updateWorkerSchedule(appContext);
        DailyLogWorker.scheduleWorkRequest(appContext);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        LaunchInitializer.initialize(appContext);

        AdjustSetup.init(appContext, application);

        InstallReferrerTracker.track(context);

        // The current backup trigger is scheduled first and the older schedule is cancelled
        // afterwards.
        BackupTriggerWorker.schedule(appContext);
        BackupTriggerWorker.cancelOldSchedule(appContext);

        // 一時ファイル削除ワーカー実行
        DeleteTemporaryVcfWorker.runDelayed(appContext);
    }

}
