package startup;

import android.content.Context;

import app.util.CrashReporter;

/**
 * Launch-time work of BackupApplication.initComponents that needs the crash reporter set up
 * first: it asks Crashlytics for crash reports kept on the device from earlier runs.
 */
public final class LaunchInitializer {

    private LaunchInitializer() {
    }

    public static void initialize(Context context) {
        // Does nothing while no FirebaseApp exists.
        CrashReporter.checkUnsentReports(context);
    }
}
