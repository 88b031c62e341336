package app.login4;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the Android SDK version (Build.VERSION.SDK_INT) at which the login cookies were last
 * synced, in the "login_session" preferences file. 0 until something is stored.
 */
final class SdkVersionStore {

    private static final String PREF_NAME = "login_session";
    private static final String KEY_STORED_SDK_VERSION = "stored_sdk_version";

    private final SharedPreferences preferences;

    SdkVersionStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    int getStoredSdkVersion() {
        return preferences.getInt(KEY_STORED_SDK_VERSION, 0);
    }

    void setStoredSdkVersion(int sdkVersion) {
        preferences.edit().putInt(KEY_STORED_SDK_VERSION, sdkVersion).apply();
    }
}
