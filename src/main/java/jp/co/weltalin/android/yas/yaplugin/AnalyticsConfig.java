/*
 * Reads a bundled asset JSON config when constructed and turns it into per-ID logging settings,
 * static screen-name and excluded-screen tables, and a static map from tracker to its auto-logging
 * value. The static collections are guarded by their own lock objects. Their getters return the
 * shared collection when it has entries and a new empty one otherwise. getTracker resolves an ID
 * against loggingConfigs and falls back to a default tracker it builds on first need. After
 * parsing, the constructor reads the "aui" preference, or creates and stores a random UUID there,
 * and passes the result to DeviceInfo.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import preference.PreferenceProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsConfig {

    /**
     * Held weakly, so this object does not keep the Application reachable; getContext returns null
     * once the reference is cleared or if it wrapped null.
     */
    private WeakReference applicationRef = null;

    private EventTracker defaultTracker = null;
    /**
     * Keyed by logging ID string and filled from the "loggingids" array; a later entry with the
     * same ID replaces an earlier one.
     */
    private Map loggingConfigs = new HashMap();
    /**
     * Static and filled only while empty, so the first instance that reaches the tracker step with
     * at least one logging ID decides its contents for the whole process.
     */
    private static Map loggerByTracker = new HashMap();
    private static final Object trackerLock = new Object();

    private static Map screenNames = new HashMap();
    private static final Object screenNameLock = new Object();

    private static ArrayList excludedScreens = new ArrayList();
    private static final Object excludedScreenLock = new Object();

    private Context getContext() {
        if (this.applicationRef == null) {
            return null;
        }
        Application application = (Application) this.applicationRef.get();
        if (application == null) {
            return null;
        }
        return application.getApplicationContext();
    }

    /**
     * A non-empty result is the live shared map, not a copy, while an empty result is a new map,
     * so writes to it never reach the shared table; the other two static getters follow the same
     * rule.
     */
    static Map getScreenNames() {
        synchronized (screenNameLock) {
            if (screenNames.size() == 0) {
                return new HashMap();
            }
            return screenNames;
        }
    }

    static List getExcludedScreens() {
        synchronized (excludedScreenLock) {
            if (excludedScreens.size() == 0) {
                return new ArrayList();
            }
            return excludedScreens;
        }
    }

    /**
     * For an ID found in loggingConfigs, a new EventTracker is built on every call from that
     * entry's token. A null, empty or unknown ID gets the cached default, which is created with an
     * error log the first time. Example: with only "a" configured, "a" yields a fresh tracker and
     * "b" yields the default.
     */
    synchronized EventTracker getTracker(String optLoggingId) {
        if (!(optLoggingId == null || "".equals(optLoggingId) || this.loggingConfigs.isEmpty() || !this.loggingConfigs.containsKey(optLoggingId))) {
            return new EventTracker(((LoggingId) this.loggingConfigs.get(optLoggingId)).getToken(), optLoggingId, getContext());
        } else if (this.defaultTracker != null) {
            return this.defaultTracker;
        } else {
            LogUtil.error("トラッキングIDが不正です。正常なログが送信できません。");
            this.defaultTracker = new EventTracker(getContext());
            return this.defaultTracker;
        }
    }

    static Map getLoggerByTracker() {
        synchronized (trackerLock) {
            if (loggerByTracker.size() == 0) {
                return new HashMap();
            }
            return loggerByTracker;
        }
    }

    AnalyticsConfig(Application application) {
        String advertisingId = null;
        if (application == null) {
            LogUtil.warn("Applicationクラスがnullです。正常なログが送信できません。");
        }
        // Wrapping even a null application lets getContext report null instead of failing, so the
        // constructor skips parsing.
        this.applicationRef = new WeakReference(application);
        try {
            Context context = getContext();
            if (context != null) {
                JSONObject yasConfig = JsonFileStore.readAssetJson(context, "yahoo-analytics.json");
                if (yasConfig != null) {
                    if (yasConfig.has("loggingids")) {
                        JSONArray loggingIdArray = yasConfig.getJSONArray("loggingids");
                        for (int idx = 0; idx < loggingIdArray.length(); idx++) {
                            LoggingId loggingIdObj = LoggingIdParser.parseLoggingId(loggingIdArray.getJSONObject(idx));
                            this.loggingConfigs.put(loggingIdObj.getLoggingId(), loggingIdObj);
                        }
                    }
                    // A missing key sets the ad-tracking flag to false rather than leaving the
                    // earlier value.
                    if (yasConfig.has("external_organization")) {
                        DeviceInfo.setUserAdTracking(yasConfig.getBoolean("external_organization"));
                    } else {
                        DeviceInfo.setUserAdTracking(false);
                    }
                    if (yasConfig.has("auto_logging_common")) {
                        JSONObject autoLoggingCommon = yasConfig.getJSONObject("auto_logging_common");
                        synchronized (screenNameLock) {
                            if (autoLoggingCommon.has("set_screen_name")) {
                                JSONArray screenNameArray = autoLoggingCommon.getJSONArray("set_screen_name");
                                for (int idx = 0; idx < screenNameArray.length(); idx++) {
                                    // Entries from every object in the array are merged, so a
                                    // class key that appears again later overwrites the earlier
                                    // screen name.
                                    Map screenNameByClass = LoggingIdParser.parseMap(screenNameArray.getJSONObject(idx));
                                    screenNames.putAll(screenNameByClass);
                                }
                            }
                        }
                        synchronized (excludedScreenLock) {
                            if (autoLoggingCommon.has("exclude_screen")) {
                                JSONArray excludeScreenArray = autoLoggingCommon.getJSONArray("exclude_screen");
                                for (int idx = 0; idx < excludeScreenArray.length(); idx++) {
                                    // Kept as a list, so repeated names are stored more than once.
                                    excludedScreens.add(excludeScreenArray.getString(idx));
                                }
                            }
                        }
                    }
                    // Only reported; the value itself is never read.
                    if (yasConfig.has("screen_name")) {
                        LogUtil.error("設定ファイルに \"screen_name\" は使用出来なくなりました。\"auto_logging_common\" を指定し、\"set_screen_name\" を使用してください。");
                    }
                }
                // Runs even when the asset returned null; with no logging IDs loaded the map stays
                // empty and a later instance can still fill it.
                synchronized (trackerLock) {
                    if (loggerByTracker.size() == 0) {
                        for (Map.Entry entry : (Set<Map.Entry>) this.loggingConfigs.entrySet()) {
                            loggerByTracker.put(getTracker((String) entry.getKey()), ((LoggingId) entry.getValue()).getAutoLogging());
                        }
                    }
                }
            } else {
                // Without a context the advertising ID is left unset.
                return;
            }
        } catch (IOException e) {
            // Parse failures are logged and not rethrown, so IDs read before the failure are kept
            // and construction goes on to the advertising-ID step.
            LogUtil.error("設定ファイルが読み込めません。設定ファイルが正しいファイル名で配置されているか確認してください。");
            LogUtil.logStackTrace(e);
        } catch (JSONException e2) {
            LogUtil.error("設定ファイルのJSONフォーマットが正しくありません。設定ファイルが正しいJSONで記述されているかを確認してください。");
            LogUtil.logStackTrace(e2);
        }
        // Reached after parse errors too; only the no-context branch above returns before this
        // point.
        Context context2 = getContext();
        if (context2 != null) {
            SharedPreferences prefs = PreferenceProvider.getSharedPreferences(context2);
            advertisingId = prefs.getString("aui", null);
            // Only the first run generates an ID; apply writes it asynchronously and later
            // constructions read back the same value.
            if (advertisingId == null) {
                advertisingId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("aui", advertisingId);
                editor.apply();
            }
        }
        // Receives null when no context was available here.
        DeviceInfo.setAdvertisingId(advertisingId);
    }
}
