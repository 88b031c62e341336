/*
 * Turns a successful response into a boolean: 201 takes the body's "result" field, 204 means true,
 * and any other code, including other 2xx codes, gives false.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class BooleanResponse extends JsonResponse {
    private boolean result;

    public BooleanResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() throws JSONException {
        // Reset first so that a 201 body without "result" still yields false.
        this.result = false;
        int code = this.response.getCode();
        if (code == 201) {
            JSONObject jSONObject = new JSONObject(this.response.getBody());
            if (jSONObject.has("result")) {
                this.result = jSONObject.getBoolean("result");
                return;
            }
            return;
        }
        if (code != 204) {
            return;
        }
        this.result = true;
    }
}
