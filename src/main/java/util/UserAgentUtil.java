package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

/**
 * The user agent of the login web views: the system WebView's default, followed by the app's
 * package name and version.
 */
public final class UserAgentUtil {

    private UserAgentUtil() {
    }

    public static String getUserAgent(Context context) {
        String userAgent = WebSettings.getDefaultUserAgent(context);
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always found
        }
        return userAgent + " " + context.getPackageName() + "/" + versionName;
    }
}
