/*
 * Insertion-ordered map from account ID to account name that round-trips through a flat JSON
 * object. The string constructor or loadJson fills it from JSON, and toString writes it back the
 * same way. An empty map serializes to an empty string, which the string constructor treats as
 * nothing to load.
 */
package jp.co.weltalin.yconnect.data.storage;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.Logger;

public class AccountKeyMap extends LinkedHashMap<String, String> {

    public AccountKeyMap(String jsonString) {
        this();
        if (TextUtils.isEmpty(jsonString))
            return;
        loadJson(jsonString);
    }

    public AccountKeyMap() {
    }

    /**
     * Returns the first non-null key in insertion order, or null when the map is empty or holds
     * only a null key.
     */
    public String getFirstKey() {
        for (String k : keySet()) {
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    public String getAccountName(String yid) {
        return get(yid);
    }

    public List<String> getKeys() {
        // Returns null rather than an empty list when there are no entries; otherwise it returns a
        // new list of the keys in insertion order.
        if (size() == 0) return null;
        List<String> keys = new ArrayList<>();
        for (String k : keySet()) {
            keys.add(k);
        }
        return keys;
    }

    public void loadJson(String accountListJsonString) {
        try {
            // Clearing comes first, so malformed JSON leaves the map empty and only logs an error,
            // while a failure partway through keeps the entries read before it.
            clear();
            JSONObject json = new JSONObject(accountListJsonString);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                put(key, value);
            }
        } catch (JSONException e) {
            Logger.error(AccountKeyMap.class.getSimpleName(), "accountListJsonString is incorrect.");
        }
    }

    public void addAccount(String yid, String accountName) {
        put(yid, accountName);
    }

    @Override
    public String toString() {
        if (size() == 0) return "";
        return new JSONObject(this).toString();
    }
}
