/*
 * Reads the "item" object of a successful body and keeps its uniq_id, path and modified_time
 * strings. A missing key throws, JsonResponse logs it, and the fields after it stay null; for
 * example, with no path, uniqId is set while path and modifiedTime stay null.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemMetaResponse extends JsonResponse {
    private String modifiedTime;
    private String path;
    private String uniqId;

    public ItemMetaResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() throws JSONException {
        JSONObject jSONObject = new JSONObject(this.response.getBody()).getJSONObject("item");
        this.uniqId = jSONObject.getString("uniq_id");
        this.path = jSONObject.getString("path");
        this.modifiedTime = jSONObject.getString("modified_time");
    }

    public String getPath() {
        return this.path;
    }

    public String getUniqId() {
        return this.uniqId;
    }
}
