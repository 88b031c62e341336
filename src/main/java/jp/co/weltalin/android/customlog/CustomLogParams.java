package jp.co.weltalin.android.customlog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The click parameters of one log entry: the clicked module, link and index, and optionally its
 * position.
 */
class CustomLogParams extends CustomLogBase {

    /**
     * Stores _cl_module, _cl_link and _cl_index.
     */
    void putModuleInfo(String module, String link, String index) {
        put("_cl_module", module);
        put("_cl_link", link);
        put("_cl_index", index);
    }

    /**
     * Reads what toJSON wrote. Null, empty or malformed JSON gives the keys read so far.
     */
    static CustomLogParams fromJson(String json) {
        CustomLogParams params = new CustomLogParams();
        try {
            if (CustomLogUtil.isNotEmpty(json)) {
                JSONObject parsed = new JSONObject(json);
                Iterator<String> keys = parsed.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, parsed.get(key));
                }
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return params;
    }
}
