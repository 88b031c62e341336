/*
 * Parses a successful body into a list of StatusItem pairs, each a uniq_id with a boolean status,
 * taken from the body's "items" array. StatusItem is a plain holder filled through its setters.
 */
package app.api.response;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusListResponse extends JsonResponse {
    private List<StatusItem> items;

    public static class StatusItem {
        private boolean status;
        private String uniqId;

        public boolean getStatus() {
            return this.status;
        }

        public String getUniqId() {
            return this.uniqId;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public void setUniqId(String uniqId) {
            this.uniqId = uniqId;
        }
    }

    public StatusListResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    private StatusItem parseStatusItem(JSONObject jSONObject) throws JSONException {
        StatusItem statusItem = new StatusItem();
        statusItem.setUniqId(jSONObject.getString("uniq_id"));
        statusItem.setStatus(jSONObject.getBoolean("status"));
        return statusItem;
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() throws JSONException {
        // An empty or null body returns before the list is created, so getItems then returns null,
        // not an empty list.
        if (TextUtils.isEmpty(this.response.getBody())) {
            return;
        }
        // Once a body exists, the "items" array is required. The list is created only after the
        // array is found, so a failure here leaves items null, while a bad entry later on leaves a
        // partly filled list.
        JSONArray jSONArray = new JSONObject(this.response.getBody()).getJSONArray("items");
        this.items = new ArrayList();
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            this.items.add(parseStatusItem(jSONArray.getJSONObject(i)));
        }
    }

    public List<StatusItem> getItems() {
        return this.items;
    }
}
