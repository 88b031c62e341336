package cookie.client;

import android.content.Context;
import android.content.SharedPreferences;

import app.cookie.CookieStore;

/**
 * The A-Cookie library's private SharedPreferences: the cookie name, value and list, the pre-ID,
 * GAID, OPTOUT, TYPE and EXPIRE (epoch seconds). prepare binds the file; every other call does it
 * too when needed.
 */
public final class CookiePrefs implements CookieStore {

    public SharedPreferences preferences;

    @Override
    public void prepare(Context context) {
        preferences = context.getSharedPreferences("YJACookieLibrary", Context.MODE_PRIVATE);
    }

    private SharedPreferences preferences(Context context) {
        if (preferences == null) {
            prepare(context);
        }
        return preferences;
    }

    @Override
    public String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key, whatever type it was stored with.
     */
    public void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public void putType(Context context, int type) {
        preferences(context).edit().putInt("TYPE", type).commit();
    }

    public void putExpire(Context context, long expire) {
        preferences(context).edit().putLong("EXPIRE", expire).commit();
    }

    public void putLimitAdTracking(Context context, boolean limitAdTracking) {
        preferences(context).edit().putBoolean("OPTOUT", limitAdTracking).commit();
    }
}
