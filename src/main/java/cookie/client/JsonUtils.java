/*
 * Reads a string by key, returning null when the object is null or the key is missing or
 * unreadable.
 */
package cookie.client;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    public static String getStringOrNull(JSONObject json, String key) {
        try {
            if (json != null) {
                return json.getString(key);
            }
        } catch (JSONException e) {
        }

        return null;
    }
}
