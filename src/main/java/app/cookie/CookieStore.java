package app.cookie;

import android.content.Context;

/**
 * The A-Cookie preference store as the clients see it; implemented by CookiePrefs.
 */
public interface CookieStore {

    void prepare(Context context);

    String getString(Context context, String key, String defaultValue);
}
