/*
 * Gates Android log output on a fixed level. At the ERROR level set here, only error messages are
 * written under the AppAnalytics tag; warnings and stack traces are suppressed.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.util.Log;

abstract class LogUtil {

    final private static int ERROR = 1;
    final private static int WARN  = 2;
    final private static int DEBUG = 4;
    private static int level = ERROR;

    static void warn(final String message) {
        if (WARN <= level) Log.w("AppAnalytics", message);
    }

    static void error(final String message){
        if (ERROR <= level) Log.e("AppAnalytics", message);
    }

    static void logStackTrace(final Throwable t){
        if (DEBUG <= level) t.printStackTrace();
    }
}
