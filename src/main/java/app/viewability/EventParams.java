/*
 * Holds the common parameters stamped on every pageview log and sends each map through an
 * EventQueue. The constructor fixes the application session, a fresh random view session and the
 * app identity. send then adds the hierarchy id, a timestamp and those common values to the
 * caller's map, and hands it to EventQueue.addPageviewEventAndFlush, which sends at once. Service
 * and opt type can be changed later through the setters. The last-send time used for throttling is
 * shared by all send calls, which is why send is synchronized.
 */
package app.viewability;

import java.util.Map;

/**
 * イベントログのパラメーターをセットするクラス
 */
public class EventParams {

    /**
     * アプリ起動ごとに固有のセッション値
     */
    private String applicationSession = null;
    /**
     * ビュー・セッション
     */
    private String viewSession = "";
    /**
     * イベントログのキュー
     */
    private EventQueue queue = null;
    /**
     * サービス
     */
    private String service = null;
    /**
     * オプトタイプ
     */
    private String optType = null;
    /**
     * pslid
     */
    private String pslid = null;

    /**
     * アプリ種別
     */
    private String appType = "app";
    /**
     * App ID
     */
    private String aid = "";
    /**
     * App バージョン
     */
    private String appVersion = "";
    /**
     * 間引き対象のログを直近で送信したときのタイムスタンプ（ミリ秒）
     */
    private long lastSentTime = 1L;

    /**
     * A null apptype keeps the default "app", while aid and appv are stored as given, even when
     * null; the view session is generated here, so each instance gets its own random id.
     */
    EventParams(EventQueue queue, String applicationSessionId, String service, String optType, String pslId, String apptype, String aid, String appv) {
        this.queue = queue;
        this.applicationSession = applicationSessionId;
        this.viewSession = LogUtils.newRandomId();
        this.service = service;
        this.optType = optType;
        this.pslid = pslId;
        if (apptype != null) {
            this.appType = apptype;
        }
        this.aid = aid;
        this.appVersion = appv;
    }

    /**
     * Writes the eight shared keys into the map, overwriting any caller values under the same
     * names; a null map is ignored.
     */
    private void putCommonParams(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        map.put("application_session", this.applicationSession);
        map.put("view_session", this.viewSession);
        map.put("service", this.service);
        map.put("opttype", this.optType);
        map.put("pslid", this.pslid);
        map.put("apptype", this.appType);
        map.put("aid", this.aid);
        map.put("appv", this.appVersion);
    }

    /**
     * The map is changed in place and then queued. With hoverThrottle set, a send within 5000 ms
     * of the last throttled send is dropped: lastSentTime 10000 and now 13000 gives a gap of 3000,
     * so nothing is sent, while now 15000 sends and stores 15000. Sends without the throttle never
     * update lastSentTime.
     */
    synchronized void send(Map<String, Object> map, String hierarchyId, boolean hoverThrottle) {
        if (map == null) {
            return;
        }

        // 前回の送信から5秒以内であれば送信しない
        if (hoverThrottle) {
            long cts = currentTime();
            if (5000 > Math.abs(cts - this.lastSentTime)) {
                return;
            }
            this.lastSentTime = cts;
        }

        map.put("hierarchy_id", hierarchyId);
        map.put("ts", System.currentTimeMillis());
        putCommonParams(map);
        // A nopv value supplied by the caller is kept; otherwise it defaults to false.
        if (!map.containsKey("nopv")) {
            map.put("nopv", Boolean.FALSE);
        }

        this.queue.addPageviewEventAndFlush(map);
    }

    /**
     * Clock used only by the throttle check; ts reads the system clock directly.
     */
    Long currentTime() {
        return System.currentTimeMillis();
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public void setService(String service) {
        this.service = service;
    }
}
