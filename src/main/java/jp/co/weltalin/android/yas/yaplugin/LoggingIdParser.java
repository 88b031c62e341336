/*
 * Turns JSON objects into a LoggingId or a flat string map. parseLoggingId requires both loggingid
 * and token and throws IOException when either is missing. The auto_logging block is optional.
 */
package jp.co.weltalin.android.yas.yaplugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LoggingIdParser {

	static LoggingId parseLoggingId(JSONObject json) throws IOException, JSONException {
		LoggingId loggingId = new LoggingId();

		if (json.has("loggingid")) {
			loggingId.setLoggingId(json.getString("loggingid"));
		} else {
			throw new IOException("loggingid not found");
		}

		if (json.has("token")) {
			loggingId.setToken(json.getString("token"));
		} else {
			throw new IOException("token not found");
		}

		AutoLogging auto = null;
		if(json.has("auto_logging")){
			auto = new AutoLogging();
			// From here on, json refers to the nested object. Any switch key that is absent keeps
			// the default AutoLogging value.
			json = json.getJSONObject("auto_logging");

			if(json.has("app_launch")){
				auto.setAppLaunch(json.getBoolean("app_launch"));
			}

			if(json.has("screen_view")){
				auto.setScreenView(json.getBoolean("screen_view"));
			}

			if(json.has("campaign")){
				auto.setCampaign(json.getBoolean("campaign"));
			}

			loggingId.setAutoLogging(auto);
		}
		return loggingId;
	}

	static Map parseMap(JSONObject json) throws JSONException {
		Map data = new HashMap();
		Iterator<String> it = json.keys();
		while(it.hasNext()){
			String key = it.next();
			// JSON null becomes Java null and other values are coerced to text, e.g.
			// {"a":1,"b":null} gives a="1" and b=null.
			data.put(key, json.isNull(key) ? null : json.getString(key));
		}
		return data;
	}
}
