/*
 * Sends one app-launch timing event per process to each configured tracker that has app-launch
 * auto logging switched on, and tells each tracker whether this is the first launch. First launch
 * is detected through a private JSON marker file. Once that file holds a firstLaunch entry, later
 * runs report false. A static flag makes repeated dispatch calls within a process do nothing.
 * setDispatchInterval only takes effect if it is called before dispatchAutoLogging.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AppLaunchTracker {
	/**
	 * Passed unchanged to every sendTiming call; it stays 0 unless setDispatchInterval runs first.
	 */
	private static long dispatchInterval;
	private static volatile AnalyticsLogger instance;
	/**
	 * Set only after the loop over trackers ends, so a second call returns at once even if no
	 * tracker had app launch enabled.
	 */
	private static boolean initialized;

	static AnalyticsLogger getInstance() {
		if(instance == null) {
			instance = new AnalyticsLogger();
		}
		return instance;
	}

	static void setDispatchInterval(long interval){
		dispatchInterval = interval;
	}

	static void dispatchAutoLogging(long creationTimestamp, Application application){
		if (initialized) {
			return;
		}
		// Called before the tracker map is read; its return value is not used here.
		TrackerManager.getInstance(application);
		Map loggerByTracker = AnalyticsConfig.getLoggerByTracker();
		Map.Entry<EventTracker, AutoLogging> entry;
		Iterator iterator = loggerByTracker.entrySet().iterator();
		Boolean firstLaunch = null;
		while (iterator.hasNext()) {
			entry = (Map.Entry) iterator.next();
			if(entry.getValue().getAppLaunch()){
				// checkFirstLaunch runs once and its result is shared by every tracker, because its
				// first true result writes the marker file.
				if (firstLaunch == null) {
					firstLaunch = checkFirstLaunch(application.getApplicationContext());
				}
				entry.getKey().sendTiming(firstLaunch, dispatchInterval, creationTimestamp);
			}
		}
		initialized = true;
	}

	private static boolean checkFirstLaunch(Context context) {
		if(JsonFileStore.exists(context, "first-launch.json")){
			JSONObject json = JsonFileStore.readPrivateJson(context, "first-launch.json");
			// A marker file that cannot be read or parsed (null) is treated like a complete
			// marker, so it reports false and is left as it is.
			if(json == null || json.has("firstLaunch")){
				return false;
			}
			// The file exists but lacks the firstLaunch key, so it is overwritten with a full
			// record and the launch counts as first.
			writeFirstLaunch(context);
			return true;
		}
		writeFirstLaunch(context);
		return true;
	}
	private static void writeFirstLaunch(Context context){
		try {
			JSONObject firstLaunch = new JSONObject();
			// Stored in whole seconds, e.g. 5500 ms becomes 5.
			firstLaunch.put("ts", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
			firstLaunch.put("osver", Build.VERSION.RELEASE);
			firstLaunch.put("appver", DeviceInfo.getAppVersion(context));
			JSONObject json = new JSONObject();
			json.put("firstLaunch", firstLaunch);
			JsonFileStore.writeJsonFile(context, "first-launch.json", json);
		} catch (JSONException e) {
			LogUtil.warn( "初回起動情報が正しいJSON形式ではありません。");
			LogUtil.logStackTrace(e);
		}
	}
}
