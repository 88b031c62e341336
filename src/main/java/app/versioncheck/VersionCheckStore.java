/*
 * Process-wide singleton over the private "versioncheck" preferences file, holding four long
 * values under the keys checked_time, cached_time, noticed_time and noticed_id. Each getter
 * returns the caller's default if its key was never written. Each setter goes through storeLong,
 * which applies a single key, so values written by separate setters are not saved atomically
 * together.
 */
package app.versioncheck;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionCheckStore {

    /**
     * Holds the first instance created; no locking guards its creation.
     */
    private static VersionCheckStore instance = null;

    private final SharedPreferences preferences;

    private static final String VERSIONCHECK_PREF_TAG = "versioncheck";
    private static final String VERSION_CHECKED_TIME = "checked_time";
    private static final String VERSION_CACHED_TIME = "cached_time";
    private static final String NOTICED_TIME = "noticed_time";
    private static final String NOTICED_ID = "noticed_id";

    private VersionCheckStore(final Context context) {
        this.preferences = context.getSharedPreferences(VERSIONCHECK_PREF_TAG, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's Context is used to open the file; the Context passed on later calls is
     * ignored.
     */
    public static VersionCheckStore getInstance(Context context) {
        if (instance == null) {
            instance = new VersionCheckStore(context);
        }
        return instance;
    }

    public long getCachedTime(long defValue) {
        return preferences.getLong(VERSION_CACHED_TIME, defValue);
    }

    public long getCheckedTime(long defValue) {
        return preferences.getLong(VERSION_CHECKED_TIME, defValue);
    }

    public long getNoticedId(long defValue) {
        return preferences.getLong(NOTICED_ID, defValue);
    }

    public long getNoticedTime(long defValue) {
        return preferences.getLong(NOTICED_TIME, defValue);
    }

    /**
     * apply makes the value readable at once and writes it to disk in the background.
     */
    private void storeLong(final String key, final long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void setCachedTime(final long value) {
        storeLong(VERSION_CACHED_TIME, value);
    }

    public void setCheckedTime(final long value) {
        storeLong(VERSION_CHECKED_TIME, value);
    }

    public void setNoticedId(final long value) {
        storeLong(NOTICED_ID, value);
    }

    public void setNoticedTime(final long value) {
        storeLong(NOTICED_TIME, value);
    }
}
