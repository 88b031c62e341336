/*
 * Reads the required top-level "url" string from a successful body; if it is missing, JsonResponse
 * logs the exception and getUrl returns null.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlResponse extends JsonResponse {
    private String url;

    public UrlResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() throws JSONException {
        this.url = new JSONObject(this.response.getBody()).getString("url");
    }

    public String getUrl() {
        return this.url;
    }
}
