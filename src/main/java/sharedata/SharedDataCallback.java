package sharedata;

import jp.co.weltalin.yconnect.sdk.SharedData;

/**
 * Receives the login data shared by another app, or null when no app shares any.
 */
public interface SharedDataCallback {
    void onSharedDataReceived(SharedData data);
}
