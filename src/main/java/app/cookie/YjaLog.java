/*
 * Global debug switch, set by initialize, that gates debug logging.
 */
package app.cookie;

import android.util.Log;

public abstract class YjaLog {

    public static boolean isDebug = false;

    public static void logDebug(String msg) {
        if (isDebug) {
            Log.d("YJACookieLibrary", msg);
        }
    }
}
