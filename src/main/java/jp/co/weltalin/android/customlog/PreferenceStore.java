package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps small string maps in the SDK's private SharedPreferences, each stored as a JSON object
 * under its key.
 */
class PreferenceStore {

    private final SharedPreferences preferences;

    PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("yssens_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The map stored under key; empty when nothing is stored or it cannot be read.
     */
    Map<String, String> get(String key) {
        Map<String, String> result = new HashMap<String, String>();
        String json = preferences.getString(key, null);
        if (!CustomLogUtil.isNotEmpty(json)) {
            return result;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                result.put(name, object.optString(name));
            }
        } catch (Exception e) {
            CustomLogUtil.logException("PreferenceStore.get", e);
        }
        return result;
    }

    void put(String key, Map<String, String> data) {
        preferences.edit().putString(key, new JSONObject(data).toString()).apply();
    }
}
