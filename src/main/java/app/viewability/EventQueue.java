/*
 * Collects event maps, tags each one with an action id and the current network type, and passes
 * them to YasLogger as JSON strings under "yas_useractionpool", with SDK and OS fields added. Most
 * add methods queue the event and then call flushIfDue, which flushes through sendLog once 5000 ms
 * have passed since the last flush or 30 events are pending. addPageviewEventAndFlush instead
 * sends the whole list at once through sendLogImmediately. pendingEvents and lastFlushTime are
 * shared by all of these paths; the add methods and flushEvents are synchronized on the queue.
 */
package app.viewability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.weltalin.android.yas.core.YasLogger;

/**
 * YASコアに送信するイベントログのリストを保持するキューを表すクラス
 */
class EventQueue {

    /**
     * Obtained once when the queue is created; every flush goes through this instance.
     */
    private YasLogger yasCore = YasLogger.getInstance();

    /**
     * Events waiting to be sent, in arrival order; emptied after a complete flush.
     */
    private List<Map<String, Object>> pendingEvents = new ArrayList<>();
    /**
     * Time of the last complete flush; the constructor sets it to the creation time, so the first
     * time-based flush comes 5000 ms later.
     */
    private long lastFlushTime = 0L;

    /**
     * Application Context
     */
    private Context context;
    /**
     * YAS トークン
     */
    private String token;

    EventQueue(Context context, String yasToken) {
        this.context = context;
        token = yasToken;
        lastFlushTime = System.currentTimeMillis();
    }

    /**
     * ロガーでログ出力
     *
     * @param actionId アクションID
     * @param params パラメータ
     */
    private void logEvent(String actionId, Map<String, Object> params) {
        // Runs only at log level 10 or above; params must be non-null because get is called on it.
        if (LoggerImpl.getConsoleLogLevel() >= 10) {
            LogUtils.logInfo("[" + actionId + "] content_id = " + params.get("content_id"));
        }
    }

    /**
     * Returns the active network's type name, or "NA" in any of these cases: no context, no
     * package manager, the permission is missing, no connectivity service, no connected network,
     * or an empty type name.
     */
    private String getConnectionType() {
        String results = "NA";

        if (context == null) {
            return results;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return results;
        }

        // getActiveNetworkInfo requires ACCESS_NETWORK_STATE, so the permission is checked first
        // instead of letting that call fail.
        int permissionResult = pm.checkPermission(
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName());

        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            return results;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return results;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && !networkInfo.getTypeName().equals("")) {
            results = networkInfo.getTypeName();
        }

        return results;
    }

    /**
     * 前回送信から5秒以上経過したか、30件以上溜まっていればペンディングイベントを送信
     */
    void flushIfDue() {
        // With 12 events pending and 6000 ms since the last flush, the time test triggers a flush;
        // with 30 pending, a flush happens regardless of time.
        if ((System.currentTimeMillis() - lastFlushTime >= 5000) || (pendingEvents.size() >= 30)) {
            flushEvents();
        }
    }

    /**
     * ページビューイベント追加時に蓄積したイベント一覧を送信する
     */
    void flushPageviews() {
        // Same as flushEvents except that each event is handed to yasCore.sendLogImmediately instead of
        // yasCore.sendLog.
        if (pendingEvents.isEmpty()) {
            return;
        }

        // i is declared outside the loop so the catch block knows how far the loop got.
        int i = 0;
        try {
            for (; i < pendingEvents.size(); i++) {
                JSONObject json = new JSONObject();
                Map<String, Object> parameters = pendingEvents.get(i);
                Set<Map.Entry<String, Object>> entrys = parameters.entrySet();
                for (Map.Entry<String, Object> entry : entrys) {
                    // A List under "entities" becomes a JSONArray; any other value is logged and
                    // then stored unchanged by the general put below.
                    if (entry.getKey().equals("entities")) {
                        if (entry.getValue() instanceof List<?>) {
                            json.put("entities", new JSONArray((List) entry.getValue()));
                            continue;
                        } else {
                            LogUtils.logDebug("entitiesがList型オブジェクトではありません。");
                        }
                    }

                    json.put(entry.getKey(), entry.getValue());
                }

                // These fixed fields are put after the event's own entries, so they replace any
                // same-named keys from the event.
                json.put("sdk", LogUtils.SDK_NAME);
                json.put("sdk_ver", LogUtils.SDK_VERSION);
                json.put("os", "android");
                json.put("osver", LogUtils.OS_VERSION);
                json.put("extension", "YASUserActionLogger-Android");
                json.put("extension_ver", "2.11.5");

                String jsonString = json.toString();

                // action_id is read from the map; the unspecified-event methods do not set it, so
                // it is whatever the caller supplied, possibly null.
                yasCore.sendLogImmediately(token, "yas_useractionpool", (String) parameters.get("action_id"), jsonString);

                LogUtils.logDebug("YASCoreにログを登録しました。登録ログ数 " + pendingEvents.size());
            }

            // The list is cleared and the timer reset only after every event has been handed over.
            // A JSONException drops the events up to the failing one; the timer is left unchanged.
            pendingEvents.clear();
            lastFlushTime = System.currentTimeMillis();
        } catch (JSONException e) {
            LogUtils.logException(e);
            pendingEvents.subList(0, i + 1).clear();
        }
    }

    /**
     * Like each add method, this writes action_id and connection_type into the caller's map, and
     * that same map object is what is later serialized.
     */
    synchronized void addDigestEndEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_digest_end");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_digest_end", params);
    }

    /**
     * 蓄積したイベント一覧を送信
     */
    synchronized void flushEvents() {
        // Also called directly by LoggerImpl on pause and on the last stop, besides flushIfDue.
        if (this.pendingEvents.isEmpty()) {
            return;
        }

        int i = 0;
        try {
            for (; i < this.pendingEvents.size(); i++) {
                JSONObject json = new JSONObject();
                Map<String, Object> parameters = this.pendingEvents.get(i);
                Set<Map.Entry<String, Object>> entrys = parameters.entrySet();
                for (Map.Entry<String, Object> entry : entrys) {
                    if (entry.getKey().equals("entities")) {
                        if (entry.getValue() instanceof List<?>) {
                            json.put("entities", new JSONArray((List) entry.getValue()));
                            continue;
                        } else {
                            LogUtils.logDebug("entitiesがList型オブジェクトではありません。");
                        }
                    }

                    json.put(entry.getKey(), entry.getValue());
                }

                json.put("sdk", LogUtils.SDK_NAME);
                json.put("sdk_ver", LogUtils.SDK_VERSION);
                json.put("os", "android");
                json.put("osver", LogUtils.OS_VERSION);
                json.put("extension", "YASUserActionLogger-Android");
                json.put("extension_ver", "2.11.5");

                String jsonString = json.toString();

                // Uses sendLog where flushPageviews uses sendLogImmediately; the JSON built is
                // otherwise the same.
                yasCore.sendLog(token, "yas_useractionpool", (String) parameters.get("action_id"), jsonString);

                LogUtils.logDebug("YASCoreにログを登録しました。登録ログ数 " + pendingEvents.size());
            }

            pendingEvents.clear();
            lastFlushTime = System.currentTimeMillis();
        } catch (JSONException e) {
            LogUtils.logException(e);
            // As in flushPageviews, the events up to and including index i are removed and the
            // rest stay for the next flush.
            pendingEvents.subList(0, i + 1).clear();
        }
    }

    synchronized void addDigestStartEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_digest_start");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_digest_start", params);
    }

    synchronized void addDetailEndEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_detail_end");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_detail_end", params);
    }

    synchronized void addListEndEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_list_end");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_list_end", params);
    }

    synchronized void addListStartEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_list_start");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_list_start", params);
    }

    synchronized void addDetailStartEvent(Map<String, Object> params) {
        params.put("action_id", "view_content_detail_start");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("view_content_detail_start", params);
    }

    /**
     * Sets no action_id, so the caller's own action_id, if any, is sent; logEvent gets an empty
     * label.
     */
    synchronized void addUnspecifiedEvent(Map<String, Object> params) {
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("", params);

        LogUtils.logDebug("画面（リスト/ダイジェスト/詳細）が指定されていません。アクションが判別できませんでした。");
    }

    /**
     * Identical to addUnspecifiedEvent.
     */
    synchronized void addOtherUnspecifiedEvent(Map<String, Object> params) {
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("", params);

        LogUtils.logDebug("画面（リスト/ダイジェスト/詳細）が指定されていません。アクションが判別できませんでした。");
    }

    /**
     * ペンディングイベントに追加
     */
    synchronized void addPageviewEvent(Map<String, Object> params) {
        params.put("action_id", "pageview");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushIfDue();

        logEvent("pageview", params);
    }

    /**
     * Unlike addPageviewEvent, this sends every pending event through flushPageviews, ignoring the
     * 5000 ms and 30-event thresholds; logEvent runs after the send.
     */
    synchronized void addPageviewEventAndFlush(Map<String, Object> params) {
        params.put("action_id", "pageview");
        params.put("connection_type", getConnectionType());

        pendingEvents.add(params);

        flushPageviews();

        logEvent("pageview", params);
    }
}
