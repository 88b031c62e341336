/*
 * Builds a parameter set from a JSON object string. Each top-level key and value goes through
 * put(String, Object), which skips validation and keeps nested JSON objects and arrays as objects.
 * Empty input gives an empty instance. A parse error is logged, and any entries already added are
 * kept.
 */
package jp.co.weltalin.android.customlog;

import java.util.Iterator;

import org.json.JSONObject;

class JsonParams extends CustomLogBase {

    public static JsonParams parseJson(String json) {
        JsonParams params = new JsonParams();
        try {
            if (CustomLogUtil.isNotEmpty(json)) {
                JSONObject parsedData = new JSONObject(json);
                Iterator<String> parsedDataKeyIterator = parsedData.keys();
                while (parsedDataKeyIterator.hasNext()) {
                    String key = parsedDataKeyIterator.next();
                    Object value = parsedData.get(key);
                    params.put(key, value);
                }
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return params;
    }
}
