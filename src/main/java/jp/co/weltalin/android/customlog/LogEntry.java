/*
 * Holds one log event. populate() stamps the type, hierarchy ID, psid and current time, and keeps
 * page, link and click data only when they are non-empty. toJson() builds the object that is sent.
 * populate() must run before toJson(), because typeCode and hierarchyId start as null, and a
 * switch or equals call on null throws NullPointerException.
 */
package jp.co.weltalin.android.customlog;

import org.json.JSONException;
import org.json.JSONObject;

class LogEntry {

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("p", category);
			result.put("cs_unixtime_ms", unixTime);
			result.put("data_source", "android");
			// A type code outside these three, such as "dummy", leaves "d" out.
			switch (typeCode) {
				case "ev":
					result.put("d", "event");
					break;
				case "cl":
					result.put("d", "click");
					break;
				case "lv":
					result.put("d", "view");
					break;
			}
			// A hierarchy ID of 0 is left out of the output.
			if (! hierarchyId.equals("0")) {
				result.put("hierarchy_id", hierarchyId);
			}
			// When populate() kept the caller's page data, these keys are written into that same
			// object.
			pageData.put("_cl_psid", psid);
			pageData.put("_ts", timeSeconds);
			pageData.put("_ms", timeMillis);
			if (linkData != null && linkData.size() > 0) {
				result.put("linkdata", linkData.toJsonArray());
			}
			if (pageData != null && pageData.size() > 0) {
				result.put("pagedata", pageData.toJSONObject());
			}
			if (clickData != null && clickData.size() > 0) {
				result.put("click", clickData.toJSONObject());
			}
		} catch (JSONException e) {
			CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
			// Any JSON error gives an empty object instead of a partial one.
			return new JSONObject();
		}
		return result;
	}

	enum EventType {

		EVENT, CLICK, LINKVIEWS, DUMMY;

		@Override
		public String toString() {
			switch (this) {
				case EVENT:
					return "ev";
				case CLICK:
					return "cl";
				case LINKVIEWS:
					return "lv";
				case DUMMY:
					return "dummy";
				default:
					return "";
			}
		}
	}

	public EventType type;
	public CustomLogPageData pageData = new CustomLogPageData();
	public LinkDataList linkData = null;
	public CustomLogParams clickData = null;
	public String typeCode = null;
	public String hierarchyId = null;
	public String psid = null;
	public String unixTime = null;
	public String timeSeconds = null;
	public String timeMillis = null;
	public String category = "custom_log";

	public void populate(EventType type, long hierarchyId, String psid,
			CustomLogPageData pageData, LinkDataList linkData, CustomLogParams clickData) {
		this.type = type;
		this.typeCode = type.toString();
		this.hierarchyId = String.valueOf(hierarchyId);
		this.psid = psid;
		long currentTime = System.currentTimeMillis();
		this.unixTime = String.valueOf(currentTime);
		// Time is split into seconds and remainder milliseconds: 1234567 ms gives timeSeconds
		// "1234" and timeMillis "567".
		this.timeSeconds = String.valueOf((int) (currentTime / 1000));
		this.timeMillis = String.valueOf((int) (currentTime % 1000));
		// Empty or null page data keeps the fresh default object, so the time keys below always
		// have somewhere to go.
		if (pageData != null && pageData.size() > 0) {
			this.pageData = pageData;
		}
		this.pageData._put("_ts", timeSeconds);
		this.pageData._put("_ms", timeMillis);
		if (linkData != null && linkData.size() > 0) {
			this.linkData = linkData;
		}
		if (clickData != null && clickData.size() > 0) {
			this.clickData = clickData;
		}
	}
}
