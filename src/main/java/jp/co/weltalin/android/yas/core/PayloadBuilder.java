package jp.co.weltalin.android.yas.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds what CoreLogger sends to the stream endpoint: one JSON object per log, and a request body
 * holding a batch of them.
 */
abstract class PayloadBuilder {

    /** At most this many logs go in one request. */
    private static final int MAX_BATCH_SIZE = 50;

    /**
     * One log: {"tid","cat","act","data","ts"} plus "label" when given. data is the params JSON
     * object, or the params text when it is not JSON. Returns null when the JSON cannot be built.
     */
    static String createLogJson(String logId, String category, String action, String params, String label, long time) {
        try {
            JSONObject log = new JSONObject();
            log.put("tid", logId);
            log.put("cat", category);
            log.put("act", action);
            if (params != null) {
                try {
                    log.put("data", new JSONObject(params));
                } catch (JSONException e) {
                    log.put("data", params);
                }
            }
            if (label != null) {
                log.put("label", label);
            }
            log.put("ts", time);
            return log.toString();
        } catch (JSONException e) {
            CoreLog.error("ログのJSON生成に失敗しました。");
            CoreLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * {"logs":[...]} with the cex parameters added to each log's data object. Logs that are not
     * JSON are left out; returns null when none is left.
     */
    static String createRequestBody(List<String> logs, Map<String, Object> cexParams) {
        JSONArray array = new JSONArray();
        for (String log : logs) {
            try {
                JSONObject object = new JSONObject(log);
                if (cexParams != null) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        for (Map.Entry<String, Object> entry : cexParams.entrySet()) {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                array.put(object);
            } catch (JSONException e) {
                CoreLog.printStackTrace(e);
            }
        }
        if (array.length() == 0) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("logs", array);
            return body.toString();
        } catch (JSONException e) {
            CoreLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * Splits the logs in id order into batches of at most MAX_BATCH_SIZE, each with its ids.
     */
    static List<BufferState> splitIntoBatches(Map<Long, String> idToLog) {
        List<BufferState> batches = new ArrayList<BufferState>();
        List<Long> ids = new ArrayList<Long>();
        List<String> logs = new ArrayList<String>();
        for (Map.Entry<Long, String> entry : new TreeMap<Long, String>(idToLog).entrySet()) {
            ids.add(entry.getKey());
            logs.add(entry.getValue());
            if (ids.size() == MAX_BATCH_SIZE) {
                batches.add(new BufferState(ids, logs));
                ids = new ArrayList<Long>();
                logs = new ArrayList<String>();
            }
        }
        if (!ids.isEmpty()) {
            batches.add(new BufferState(ids, logs));
        }
        return batches;
    }
}
