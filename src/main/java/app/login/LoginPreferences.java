/*
 * Wraps a private SharedPreferences file holding login bookkeeping values under fixed keys: the
 * last logout time, the promotion dialog display time and a launch count key. Each value is stored
 * as a string.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreferences {

    private String prefsName = "YconnectAppLoginData";
    private SharedPreferences prefs;

    public LoginPreferences(Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void removeValue(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // apply makes the change visible at once to readers of these preferences and writes to
        // disk in the background, so the call reports no write failure.
        editor.apply();
    }

    public void clearLastLogoutTime() {
        removeValue("last_logout_time");
    }

    public void clearPromotionDisplayTime() {
        removeValue("login_promotion_dialog_display_time");
    }

    public void clearLaunchCount() {
        removeValue("num_of_launched_app_with_no_credentials");
    }

    public void putValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setLastLogoutTime(String value) {
        putValue("last_logout_time", value);
    }

    public void setPromotionDisplayTime(String value) {
        putValue("login_promotion_dialog_display_time", value);
    }
}
