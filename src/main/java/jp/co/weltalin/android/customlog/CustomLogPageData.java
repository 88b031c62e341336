package jp.co.weltalin.android.customlog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Data structure used to store the data in page units.<br>
 */
public class CustomLogPageData extends CustomLogBase {

    /**
     * Get the page data from a JSON string.<br>
     * 
     * @param jsonStr JSONString (eg. {"use_appjs": "true"})
     * @return Type of CustomLogPageData
     */
    static CustomLogPageData fromJSON(String jsonStr) {
        CustomLogPageData customLogPageData = new CustomLogPageData();

        try {
            // A null or empty string gives empty page data. On a parse error the error is logged
            // and the keys already copied are kept.
            if(CustomLogUtil.isNotEmpty(jsonStr)){
                JSONObject jsonObj = new JSONObject(jsonStr);
                Iterator<String> keys = jsonObj.keys();
                String key = null;
                while(keys.hasNext()) {
                    key = keys.next();
                    // Values keep their JSON types, so a nested object stays a JSONObject and is
                    // not turned into a string.
                    customLogPageData._put(key, jsonObj.get(key));
                }            
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return customLogPageData;
    }
}
