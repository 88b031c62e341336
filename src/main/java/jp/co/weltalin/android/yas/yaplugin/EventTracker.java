/*
 * Builds analytics hits as JSON and forwards them to the shared YasLogger under this tracker's
 * tracking id and log id. The screen-view methods and sendTiming each set a hit type and their own
 * fields. sendLog then copies the object and adds the session number, a client timestamp, the
 * non-null device parameters from DeviceInfo and lid, and passes the serialized JSON to
 * YasLogger.sendLog. The context is held weakly, so device parameters come from whatever
 * getContext returns at send time. Failures are logged through LogUtil and are not thrown to
 * callers.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.weltalin.android.yas.core.YasLogger;

public class EventTracker {
    private String trackingId;
    private String logId;// YasLoggerのlid
    /**
     * Weak so that the tracker does not keep the context alive. getContext returns null once the
     * context is collected, or when none was given.
     */
    private WeakReference<Context> mContextRef = null;
    private YasLogger mWriter = null;

    /*!
        Constructors of EventTracker class
    */
    EventTracker(String trackingId, String logId, Context context) {
        this.trackingId = trackingId;
        this.logId = logId;
        if (context != null) mContextRef = new WeakReference<>(context);
        mWriter = YasLogger.getInstance();
    }

    /**
     * Leaves trackingId and logId null, so hits from this tracker carry no lid and go out with a
     * null tracking id.
     */
    EventTracker(Context context) {
        if (context != null) mContextRef = new WeakReference<>(context);
        mWriter = YasLogger.getInstance();
    }

    // Return a context object
    private Context getContext(){ return mContextRef == null ? null : mContextRef.get(); }

    //
    // Session number attached to each log as "sn"
    //
    private String sn = null;
    /**
     * A null value omits the sn key from later hits, since putting null removes a key in org.json.
     */
    public void setSessionNumber(String sn) {
        this.sn = sn;
    }

    // Sends a log event to YasLogger
    private void sendLog(JSONObject eMap) {
        try {
            // Round-trips through toString to work on a copy, so the caller's object is not
            // modified.
            JSONObject logObj = new JSONObject(eMap.toString());
            logObj.put("sn", sn);

            for (Iterator<?> iter = logObj.keys(); iter.hasNext();) {
                String key = (String)iter.next();
                if (logObj.get(key) == null) {
                    logObj.remove(key);
                }
            }
            logObj.put("cht", System.currentTimeMillis());

            Map params = DeviceInfo.buildParams(getContext());
            Map.Entry entry;
            for (Iterator iter = params.entrySet().iterator(); iter.hasNext(); ) {
                entry = (Map.Entry)iter.next();
                if (entry.getValue() != null) {
                    logObj.put((String)entry.getKey(), entry.getValue());
                }
            }
            // YAS出力に変換
            logObj.put("lid", logId);
            mWriter.sendLog(trackingId, "ya", logId, logObj.toString());
        } catch (JSONException e) {
            LogUtil.error("登録するログが正しいJSON形式ではありません。");
            LogUtil.logStackTrace(e);
        } catch (Throwable t) {
            LogUtil.error("予期せぬエラーでログの送信に失敗しました。");
            LogUtil.logStackTrace(t);
        }
    }

    /**
     * Values written to the ht field of each hit.
     */
    private enum HitType {
        SCREEN_VIEW("screenview"),
        EVENT("event"),
        TIMING("timing");

        private String value;
        public String getValue() {
            return this.value;
        }
        HitType(String value) {
            this.value = value;
        }
    }

    /**
     * The ini argument is stored as ifal, while ini itself is always true for timing hits. als and
     * ale are passed through as given.
     */
    void sendTiming(boolean ini, long als, long ale) {
        try{
            JSONObject eMap = new JSONObject();
            eMap.put("ht", HitType.TIMING.getValue());
            eMap.put("ifal", ini);
            eMap.put("als", als);
            eMap.put("ale", ale);
            eMap.put("ini", true);
            sendLog(eMap);
        } catch (Throwable t) {
            LogUtil.error("予期せぬエラーで起動速度ログの送信に失敗しました。");
            LogUtil.logStackTrace(t);
        }
    }

    //
    // Sends ( Offers ) a ScreenView log event to YasLogger
    //
    public void sendScreenView() { sendScreenViewDetailed(null, false); }

    //
    // Sends ( Offers ) a ScreenView log event to YasLogger
    // @param data       Campaign data
    //
    public void sendCampaignScreenView(CampaignData data) { sendScreenViewDetailed(data, false); }

    //
    // Sends ( Offers ) a ScreenView log event to YasLogger
    // @param data       Campaign data, may be null
    // @param ini        value of the "ini" parameter
    //
    public void sendScreenViewDetailed(CampaignData data, boolean ini) {
        try{
            JSONObject eMap = new JSONObject();
            eMap.put("ht", HitType.SCREEN_VIEW.getValue());
            eMap.put("ini", ini);
            if ( null != data ){
                //マップ型表現
                Map dMap = data.getParams();
                for(Iterator iter = dMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    eMap.put((String)entry.getKey(),(String)entry.getValue());
                }
                eMap.put("cps", data.getSource());//Campaign Source
                eMap.put("cpn", data.getName());//Campaign Name
                eMap.put("cpm", data.getMedium());//Campaign Medium
                eMap.put("cpk", data.getKeyword());//Campaign Keyword
                eMap.put("cpc", data.getContent());//Campaign Content
            }
            sendLog(eMap);
        } catch (Throwable t) {
            LogUtil.error("予期せぬエラーでログの送信に失敗しました。");
            LogUtil.logStackTrace(t);
        }
    }
}
