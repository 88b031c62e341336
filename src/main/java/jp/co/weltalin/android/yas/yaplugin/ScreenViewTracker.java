/*
 * Forwards a screen view to each tracker that has screen-view auto logging on, unless the screen
 * is on the excluded list. The name sent is a configured alias or, failing that, the text after
 * the last dot. Repeating the same raw name as the previous call sends nothing. lastScreenName is
 * updated after every call, including calls for excluded screens.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

abstract class ScreenViewTracker {
	static String lastScreenName;

	static void notifyScreenView(String screenName, Uri uri) {
		Map events = AnalyticsConfig.getLoggerByTracker();
		Map.Entry<EventTracker, AutoLogging> entry;
		Iterator iterator = events.entrySet().iterator();

		while (iterator.hasNext()) {
			entry = (Map.Entry) iterator.next();
			if (entry.getValue().getScreenView() && AnalyticsConfig.getExcludedScreens().indexOf(screenName) < 0) {
				String screenview_name = screenName;

				Map screenNames = AnalyticsConfig.getScreenNames();
				if(screenNames.get(screenName) != null) {
					screenview_name = (String) screenNames.get(screenName);
				} else {
					// With limit 0 trailing empty parts are dropped, e.g. "app.ui.Main" gives
					// "Main" and "a.b." gives "b"; a name of only dots yields no parts and is kept
					// whole.
					String[] str = screenName.split(Pattern.quote("."), 0);
					if (str.length > 0) {
						screenview_name = str[str.length - 1];
					}
				}
				if (!screenName.equals(lastScreenName)) {
					// The session is updated with the display name before either send happens.
					entry.getKey().setSessionNumber(screenview_name);
					// When campaign logging is on and a URI is given, a campaign screen view is
					// sent instead of the plain one; continue skips sendScreenView.
					if (entry.getValue().getCampaign() && uri != null) {
						CampaignData.Builder builder = new CampaignData.Builder();
						String raw_referrer_uri = uri.toString();
						String mdl = uri.getQueryParameter("mdl");
						// The mdl parameter is treated as JSON. Its custom_url replaces the whole
						// URI, and if parsing fails or the key is missing, null is passed to
						// parseUrl.
						if (mdl != null) {
							raw_referrer_uri = null;
							try {
								Gson gson = new Gson();
								Map campaign_data = gson.fromJson(mdl, Map.class);
								raw_referrer_uri = campaign_data.get("custom_url").toString();
							} catch (Exception e) {
							}
						}
						builder.parseUrl(raw_referrer_uri);
						CampaignData data = builder.build();
						entry.getKey().sendCampaignScreenView(data);
						continue;
					}
					entry.getKey().sendScreenView();
				}
			}
		}
		lastScreenName = screenName;
	}
}
