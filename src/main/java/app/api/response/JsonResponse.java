/*
 * Base for responses parsed from an already-read RawResponse. The constructor stores it and
 * dispatches at once, calling the subclass's parseResponse for a 2xx status or extracting an error
 * message otherwise. Error extraction tries {"error":{"message":...}} and falls back to the
 * capitalized "Error" object. A JSONException from either path is logged and swallowed, so an
 * instance may hold fields that were only partly parsed.
 */
package app.api.response;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.XmlAttributeParser;

public abstract class JsonResponse {
    private static final String TAG = "j";
    protected String errorMessage;
    protected RawResponse response;

    /**
     * Because dispatch runs inside this constructor, subclass field initializers run after
     * parseResponse and would overwrite what it set; the subclasses here declare their fields
     * without initializers.
     */
    public JsonResponse(RawResponse rawResponse) {
        this.response = rawResponse;
        this.errorMessage = null;
        dispatch();
    }

    private void dispatch() {
        try {
            if (this.response.isSuccessful()) {
                parseResponse();
            } else {
                parseWithFallback();
            }
        } catch (JSONException e) {
            Log.w(TAG, "json parse error", e);
        }
    }

    private void parseMessage() throws JSONException {
        JSONObject jSONObject = new JSONObject(this.response.getBody()).getJSONObject("error");
        if (jSONObject.has("message")) {
            this.errorMessage = jSONObject.getString("message");
        }
    }

    // Tries the lowercase "error" format first, then falls back to the "Error" format
    private final void parseWithFallback() throws JSONException {
        try {
            parseMessage();
        } catch (JSONException unused) {
            parseErrorObject();
        }
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getRequestId() {
        return this.response.getRequestId();
    }

    public final int getStatusCode() {
        return this.response.getCode();
    }

    protected abstract void parseResponse() throws JSONException;

    private void parseErrorObject() throws JSONException {
        JSONObject jSONObject = new JSONObject(this.response.getBody()).getJSONObject("Error");
        // Detail, Code and Message are checked in that order and the first key present wins; for
        // example, an object with both Detail and Code gives Detail.
        if (jSONObject.has("Detail")) {
            this.errorMessage = jSONObject.getString("Detail");
        } else if (jSONObject.has("Code")) {
            this.errorMessage = jSONObject.getString("Code");
        } else if (jSONObject.has("Message")) {
            this.errorMessage = (String) XmlAttributeParser.parseAttributes(jSONObject.getString("Message")).get("error");
        }
    }
}
