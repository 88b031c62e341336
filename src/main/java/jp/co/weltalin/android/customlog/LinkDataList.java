/*
 * Holds a list of JsonParams and converts it to and from JSON array text. fromJson() returns an
 * empty list for empty input. If parsing fails partway, it logs the error and returns the entries
 * parsed so far.
 */
package jp.co.weltalin.android.customlog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class LinkDataList extends ArrayList<JsonParams> {

	public static LinkDataList fromJson(String json) {
		LinkDataList result = new LinkDataList();
		try {
			if (CustomLogUtil.isNotEmpty(json)) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Each element must be a JSON object; anything else throws, and the loop ends.
					result.add(JsonParams.parseJson(jsonObject.toString()));
				}
				return result;
			}
		} catch (Exception e) {
			CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
		}
		return result;
	}

	public JSONArray toJsonArray() {
		JSONArray result = new JSONArray();
		final Integer size = this.size();
		for (Integer i = 0; i < size; i++) {
			result.put(this.get(i).toJSONObject());
		}
		return result;
	}

}
