/*
 * Wraps one private SharedPreferences file named by prefTag. Its getters return the caller's
 * default when a key is missing, and each setter opens an editor, writes one key and applies it.
 * apply updates the in-memory values at once and writes to disk in the background, so a get right
 * after a put sees the new value. Several puts are separate commits rather than one atomic edit.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private final SharedPreferences preferences;
    private final Context context;

    public PrefsStore(final Context context, final String prefTag) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        this.preferences = context.getSharedPreferences(prefTag, Context.MODE_PRIVATE);
        this.context = context;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Reading a key that was stored under a different type throws ClassCastException.
     */
    public boolean getBoolean(final String key, final boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(final String key, final int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(final String key, final long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(final String key, final String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(final String key, final int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * As SharedPreferences defines it, a null value removes the key.
     */
    public void putString(final String key, final String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
