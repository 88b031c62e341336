package cookie.client;

import android.content.Context;
import android.util.Log;

import app.cookie.YjaLog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising id and its limit-ad-tracking flag. Both block, so they are called off the
 * main thread, and both give null when Google Play services cannot answer.
 */
public final class DeviceIdProvider {

    private static AdvertisingIdClient.Info getInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", "Failed to get the advertising id.", e);
            }
            return null;
        }
    }

    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info info = getInfo(context);
        return info != null ? info.getId() : null;
    }

    public static Boolean isLimitAdTrackingEnabled(Context context) {
        AdvertisingIdClient.Info info = getInfo(context);
        return info != null ? Boolean.valueOf(info.isLimitAdTrackingEnabled()) : null;
    }
}
