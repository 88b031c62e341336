// Stand-in for jp.co.weltalin.customlogpv.lib.PvLibLog, the log helper of the maker's page-view
// SDK (not served by any registry). Called by UserAgent (debug, warn) and by the YJPvLibrary
// stand-in.
package jp.co.weltalin.customlogpv.lib;

import android.util.Log;

/**
 * Log output of the page-view library, under one tag.
 */
public final class PvLibLog {

    private static final String TAG = "PvLib";

    private PvLibLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
