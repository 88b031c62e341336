/*
 * Queries ConnectivityManager for the active network and treats a present but unconnected network
 * the same as none.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * Returns null both when no network is active and when it is active but not connected, so
     * callers only need to test for null.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            networkInfo = null;
        }
        return networkInfo;
    }

    public static boolean isConnected(Context context) {
        return getConnectedNetworkInfo(context) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getConnectedNetworkInfo(context);
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
