/*
 * Base for streamed responses; it keeps the raw body text and, for a non-2xx status, pulls a
 * readable error message out of it during construction. Two JSON layouts are tried in turn:
 * {"error":{"message":...}}, then an "Error" object whose Detail, Code and Message keys are
 * checked in that order. A body that fits neither layout leaves the message null and only logs a
 * warning.
 */
package app.api.response;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.XmlAttributeParser;

public class ErrorResponse extends BaseResponse {
    private static final String TAG = "h";
    protected String bodyText;
    protected String errorMessage;

    protected ErrorResponse(int code, String contentType, Object body, String bodyText, String requestId) {
        super(code, contentType, body, requestId);
        this.bodyText = bodyText;
        // Must run after bodyText is assigned, because the parsers read the body through getBody.
        parseError();
    }

    private void parseError() {
        if (isSuccessCode(getCode())) {
            return;
        }
        try {
            parseErrorBody();
        } catch (JSONException e) {
            Log.w(TAG, "json parse error", e);
        }
    }

    // Tries the lowercase "error" format first, then falls back to the "Error" format
    private final void parseErrorBody() throws JSONException {
        try {
            parseMessageObject();
        } catch (JSONException unused) {
            parseCodeError();
        }
    }

    private void parseMessageObject() throws JSONException {
        // Throws when the body is not JSON or has no "error" object, which sends control on to
        // parseCodeError.
        JSONObject jSONObject = new JSONObject(getBody()).getJSONObject("error");
        if (jSONObject.has("message")) {
            this.errorMessage = jSONObject.getString("message");
        }
    }

    public String getBody() {
        return this.bodyText;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    private void parseCodeError() throws JSONException {
        JSONObject jSONObject = new JSONObject(getBody()).getJSONObject("Error");
        if (jSONObject.has("Detail")) {
            this.errorMessage = jSONObject.getString("Detail");
        } else if (jSONObject.has("Code")) {
            this.errorMessage = jSONObject.getString("Code");
        } else if (jSONObject.has("Message")) {
            // For Message, the text goes through XmlAttributeParser and only its "error" entry
            // becomes the message.
            this.errorMessage = (String) XmlAttributeParser.parseAttributes(jSONObject.getString("Message")).get("error");
        }
    }
}
