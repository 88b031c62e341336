/*
 * Reads the "uniq_id" and "path" strings from the body's required "item" object, and throws
 * JSONException if either key or the object itself is missing.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemIdentityResponse extends JsonResponse {

    private String uniqId;
    private String path;

    public ItemIdentityResponse(RawResponse response) {
        super(response);
    }

    @Override
    protected void parseResponse() throws JSONException {
        JSONObject json = new JSONObject(response.getBody());
        JSONObject jItem = json.getJSONObject("item");
        uniqId = jItem.getString("uniq_id");
        path = jItem.getString("path");
    }

}
