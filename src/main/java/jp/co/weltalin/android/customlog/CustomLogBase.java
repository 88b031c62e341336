/*
 * Holds one thread-safe map of string keys to values and gives it two ways in and one way out to
 * JSON. The public typed put overloads go through putInternal, which checks the key and value with
 * CustomLogUtil and stores the value's string form. The package-level _put and put(String, Object)
 * check only for emptiness and keep the original object, so nested LinkDataList or CustomLogBase
 * values can be stored. toJSONObject walks the map and turns nested values into JSON arrays or
 * objects. Equality and hashing both fall back on each value's printed form.
 */
package jp.co.weltalin.android.customlog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

abstract class CustomLogBase {

    // ==================================================
    // 変数
    // ==================================================
    private ConcurrentHashMap<String, Object> values;

    // ==================================================
    // コンストラクタ
    // ==================================================
    public CustomLogBase() {
        values = new ConcurrentHashMap<String, Object>();
    }

    // ==================================================
    // 公開メソッド
    // ==================================================
    public void clear() {
        values.clear();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CustomLogBase other = (CustomLogBase) obj;
        // When the maps differ by equals, the two printed forms are compared instead. For example,
        // 5 stored as an Integer through _put and "5" stored through put both print as a=5, so the
        // two instances count as equal.
        if (values == null) {
            if (other.values != null) {
                return false;
            }
        } else if (!values.equals(other.values)) {
            // 文字列の比較で同一性を検証
            String strThis = this.toString();
            String strThat = other.toString();
            if (!strThis.equals(strThat)) {
                return false;
            }
        }
        return true;
    }

    public Object getByKey(String key) {
        // An invalid key and an absent key both give null, so callers cannot tell the two apart.
        if (!CustomLogUtil.isNotEmpty(key) || !values.containsKey(key)) {
            return null;
        }
        return values.get(key);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        int valuesHash = 0;
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Each entry is hashed as key hash XOR the hash of the value's string form, and
                // the entries are summed. The sum does not depend on iteration order, and values
                // that print the same hash the same, which matches the string fallback in equals.
                valuesHash += entry.getKey().hashCode() ^ String.valueOf(entry.getValue()).hashCode();
            }
        }
        result = prime * result + valuesHash;
        return result;
    }

    public Object put(String key, long value) {
        // The long is stored as decimal text, for example 42 becomes "42", so toJSONObject emits
        // it as a JSON string, not a number.
        return putInternal(key, Long.toString(value));
    }

    public Object put(String key, String value) {
        return putInternal(key, value);
    }
    /**
     * Returns the caller's original value, not the stored string, and returns null when the key or
     * value is rejected. The one exempted key skips key validation, though its value is still
     * checked.
     */
    protected Object putInternal(String key, Object value) {
        // keyとvalueをチェック
        if (!"cs_unixtime_ms".equals(key) && !CustomLogUtil.isValidParamKey(key)) {
            return null;
        }
        String val = (value == null) ? "" : value.toString();
        if (!CustomLogUtil.isValidVariable(val)) {
            return null;
        }
        values.put(key, val);
        return value;
    }

    /**
     * Takes the unvalidated _put path, not putInternal.
     */
    public Object put(String key, Object value) {
        return _put(key, value);
    }

    /**
     * Copies entries straight into the map with no key or value checks.
     */
    protected void putAll(HashMap<String, String> map) {
        values.putAll(map);
    }

    protected void putAll(ConcurrentHashMap<String, Object> _values) {
        values.putAll(_values);
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes show up in this object.
     */
    protected ConcurrentHashMap<String, Object> get() {
        return values;
    }

    protected int size() {
        return values.size();
    }

    public String toJSON() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        return toJSONObject(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    // ==================================================
    // Package内メソッド
    // ==================================================
    Object _put(String key, Object value) {
        if (!CustomLogUtil.isNotEmpty(key)) {
            return null;
        }
        String val = (value == null) ? "" : value.toString();
        if (!CustomLogUtil.isNotEmpty(val)) {
            return null;
        }
        values.put(key, value);
        return value;
    }

    /**
     * A JSONObject argument is returned as is. The three listed CustomLogBase subclasses are
     * unwrapped to their live map, and ConcurrentHashMap or LinkedHashMap is used directly. Any
     * other argument, including null, gives an empty object.
     */
    protected JSONObject toJSONObject(Object vals) {
        JSONObject valuesJson = new JSONObject();
        if (vals instanceof JSONObject) {
            return (JSONObject)vals;
        }
        try {
            Map<String, Object> map = null;
            if (vals instanceof CustomLogPageData
                    || vals instanceof JsonParams
                    || vals instanceof CustomLogParams) {
                map = ((CustomLogBase)vals).get();
            } else if (vals instanceof ConcurrentHashMap<?, ?>
                    || vals instanceof LinkedHashMap<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) vals;
                map = m;
            }
            if (map != null) {
                for (Map.Entry<String,Object> entry : map.entrySet()) {
                    Object value = map.get(entry.getKey());
                    if (value instanceof String) {
                        valuesJson.put(entry.getKey(), value.toString());
                    } else if (value instanceof LinkDataList) {
                        valuesJson.put(entry.getKey(), ((LinkDataList) value).toJsonArray());
                    } else if (value instanceof CustomLogBase){
                        // Recurses, so a CustomLogPageData stored under "params" becomes a nested
                        // JSON object.
                        valuesJson.put(entry.getKey(), toJSONObject(value));
                    } else{
                        valuesJson.put(entry.getKey(), value);
                    }
                }
            }
        }catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            // On any exception the partly filled result is thrown away and an empty object is
            // returned instead.
            valuesJson = new JSONObject();
        }
        return valuesJson;
    }

    protected Set<Map.Entry<String, Object>> entrySet() {
        return values.entrySet();
    }
}
