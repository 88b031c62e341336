package jp.co.weltalin.android.yas.core;

import android.util.Log;

/**
 * Console output of the YAS core. Errors are always written; warnings, info, debug lines and
 * stack traces only when the level is raised to DEBUG.
 */
abstract class CoreLog {

    private static final String TAG = "YASCoreLogger";

    private static final int ERROR = 1;
    private static final int WARN = 2;
    private static final int INFO = 3;
    private static final int DEBUG = 4;

    private static int level = ERROR;

    static void error(String message) {
        if (ERROR <= level) Log.e(TAG, message);
    }

    static void warn(String message) {
        if (WARN <= level) Log.w(TAG, message);
    }

    static void info(String message) {
        if (INFO <= level) Log.i(TAG, message);
    }

    static void debug(String message) {
        if (DEBUG <= level) Log.d(TAG, message);
    }

    static void printStackTrace(Throwable t) {
        if (DEBUG <= level) Log.d(TAG, Log.getStackTraceString(t));
    }
}
