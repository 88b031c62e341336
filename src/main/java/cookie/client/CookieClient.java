/*
 * Runs one blocking A-Cookie lookup and reports the outcome through an ACookieListener. request
 * creates a CookieFetcher, which gets its request from RequestBuilder2 and sends it through the
 * shared httpClient. The body text is then parsed field by field into an ACookieResponse, with
 * JsonUtils.getStringOrNull reading the string fields. The HTTP status and the aag response_code
 * together choose between onSuccess, onRefresh and onError. Debug lines reach Log only when
 * YjaLog.isDebug is set, while fetch, parse and HTTP failures are logged as warnings regardless.
 */
package cookie.client;

import android.content.Context;
import android.util.Log;

import app.cookie.ACookieError;
import app.cookie.ACookieListener;
import app.cookie.ACookieResponse;
import app.cookie.AckRequestSender;
import app.cookie.YjaLog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CookieClient implements AckRequestSender {
    /**
     * One client shared by every request on every CookieClient, so connections are pooled; connect
     * and read each time out after 20 seconds.
     */
    public static final OkHttpClient httpClient = (new OkHttpClient.Builder()).connectTimeout(20L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();

    /**
     * Blocks the calling thread for the whole network call. The listener gets exactly one
     * callback, unless reading the body or a webview element throws, which escapes to the caller
     * instead.
     */
    public final void request(Context context, String aCookie, String preId, String gaid, boolean optOut, String accessToken, int type, int priority, boolean isTest, boolean useAppIdInTest, ACookieListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gaid, "gaid");
        Intrinsics.checkNotNullParameter(listener, "listener");

        CookieFetcher fetcher = new CookieFetcher(this);
        JsonUtils parser = new JsonUtils();
        Intrinsics.checkNotNullParameter(fetcher, "fetcher");
        Intrinsics.checkNotNullParameter(parser, "parser");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gaid, "gaid");
        Intrinsics.checkNotNullParameter(listener, "listener");
        String requestMessage = "A-Cookie request.";
        Intrinsics.checkNotNullParameter(requestMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", requestMessage);
        }

        // Any exception from fetch, including a bad URL or I/O failure while building or sending
        // the request, is swallowed and leaves response null.
        Response response = null;
        try {
            response = fetcher.fetch(context, aCookie, preId, gaid, optOut, accessToken, type, priority, isTest, useAppIdInTest);
        } catch (Exception e) {
        }

        if (response == null) {
            String fetchFailedMessage = "Failed to fetch.";
            Intrinsics.checkNotNullParameter(fetchFailedMessage, "msg");
            Log.w("YJACookieLibrary", fetchFailedMessage);
            // With no HTTP response at all, both the HTTP and aag slots of the error get -1 and an
            // empty message.
            listener.onError((ACookieResponse) null, new ACookieError(-1, "", -1, ""));
        } else {
            String httpMessage = "httpCode=" + response.code() + ", httpMessage=" + response.message();
            Intrinsics.checkNotNullParameter(httpMessage, "msg");
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", httpMessage);
            }

            ResponseBody body = response.body();
            String responseText;
            if (body != null) {
                try {
                    responseText = body.string();
                } catch (IOException e) {
                    // A failed body read leaves request through this rethrow, so the listener is
                    // not called on this path.
                    throw sneakyThrow(e);
                }
            } else {
                responseText = null;
            }

            String responseMessage = "response: " + responseText;
            Intrinsics.checkNotNullParameter(responseMessage, "msg");
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", responseMessage);
            }

            // The body has already been read to text above; it is closed here before parsing, so
            // the connection is released on every path past this point.
            ResponseBody closingBody = response.body();
            if (closingBody != null) {
                closingBody.close();
            }

            ACookieResponse parsed;
            // Only a null or empty body counts as unparseable. A non-JSON body still yields an
            // ACookieResponse whose fields are all null: for example, text "oops" makes json null,
            // so every field below falls back to null.
            if (responseText == null || responseText.length() == 0) {
                parsed = null;
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(responseText);
                } catch (JSONException e) {
                }

                // Each numeric field is read on its own, and a missing or non-integer value
                // becomes null without affecting the others.
                Integer responseCode;
                if (json != null) {
                    try {
                        responseCode = json.getInt("response_code");
                    } catch (JSONException e) {
                        responseCode = null;
                    }
                } else {
                    responseCode = null;
                }

                String message = JsonUtils.getStringOrNull(json, "message");
                Integer status;
                if (json != null) {
                    try {
                        status = json.getInt("status");
                    } catch (JSONException e) {
                        status = null;
                    }
                } else {
                    status = null;
                }

                Long expire;
                if (json != null) {
                    try {
                        expire = json.getLong("expire");
                    } catch (JSONException e) {
                        expire = null;
                    }
                } else {
                    expire = null;
                }

                // The acookie entry is taken as text and parsed again as its own JSON object. If
                // that inner parse fails, aCookieObject stays null and name, value, webview and
                // pre_id all come out null.
                String aCookieJson = JsonUtils.getStringOrNull(json, "acookie");
                String name;
                ArrayList<String> webview;
                String responsePreId;
                String value;
                if (aCookieJson != null && aCookieJson.length() != 0) {
                    JSONObject aCookieObject = null;
                    try {
                        aCookieObject = new JSONObject(aCookieJson);
                    } catch (JSONException e) {
                    }

                    name = JsonUtils.getStringOrNull(aCookieObject, "name");
                    value = JsonUtils.getStringOrNull(aCookieObject, "value");
                    // webview is likewise read as text and parsed as a JSON array. Each element is
                    // stored as its toString form.
                    String webviewJson = JsonUtils.getStringOrNull(aCookieObject, "webview");
                    if (webviewJson != null && webviewJson.length() != 0) {
                        JSONArray array = null;
                        try {
                            array = new JSONArray(webviewJson);
                        } catch (JSONException e) {
                        }

                        if (array != null) {
                            webview = new ArrayList<>();
                            int length = array.length();
                            for (int index = 0; index < length; index++) {
                                try {
                                    webview.add(array.get(index).toString());
                                } catch (JSONException e) {
                                    throw sneakyThrow(e);
                                }
                            }
                        } else {
                            webview = null;
                        }
                    } else {
                        webview = null;
                    }

                    responsePreId = JsonUtils.getStringOrNull(aCookieObject, "pre_id");
                } else {
                    value = null;
                    responsePreId = null;
                    webview = null;
                    name = null;
                }

                // All eight fields may be null here; the response object is still built and passed
                // on.
                parsed = new ACookieResponse(responseCode, message, status, expire, name, value, webview, responsePreId);
            }

            // Reached only for a null or empty body. The real HTTP code and message are reported,
            // with -1 and an empty string for the aag part.
            if (parsed == null) {
                String parseFailedMessage = "Failed to parse response.";
                Intrinsics.checkNotNullParameter(parseFailedMessage, "msg");
                Log.w("YJACookieLibrary", parseFailedMessage);
                listener.onError((ACookieResponse) null, new ACookieError(response.code(), response.message(), -1, ""));
            } else {
                String aagMessage = "aagCode=" + parsed.responseCode + ", aagMessage=" + parsed.message;
                Intrinsics.checkNotNullParameter(aagMessage, "msg");
                if (YjaLog.isDebug) {
                    Log.d("YJACookieLibrary", aagMessage);
                }

                // A non-200 status is an error even when the body parsed well, and the parsed
                // response is handed to onError along with it.
                if (response.code() != 200) {
                    String httpFailedMessage = "Failed to http request.";
                    Intrinsics.checkNotNullParameter(httpFailedMessage, "msg");
                    Log.w("YJACookieLibrary", httpFailedMessage);
                    listener.onError(parsed, new ACookieError(response.code(), response.message(), parsed.responseCode, parsed.message));
                } else {
                    Integer aagCode = parsed.responseCode;
                    // IntRange bounds are inclusive, so aag codes 20000 through 20009 succeed. For
                    // example, 20005 calls onSuccess.
                    IntRange successRange = new IntRange(20000, 20009);
                    if (aagCode != null && successRange.contains(aagCode.intValue())) {
                        listener.onSuccess(parsed);
                    } else {
                        // Codes 20010 through 20019, for example 20015, call onRefresh instead.
                        IntRange refreshRange = new IntRange(20010, 20019);
                        if (aagCode != null && refreshRange.contains(aagCode.intValue())) {
                            listener.onRefresh(parsed);
                        } else {
                            // A null aag code, for example from a non-JSON body, or any other code
                            // such as 20020 ends here despite HTTP 200.
                            listener.onError(parsed, new ACookieError(response.code(), response.message(), parsed.responseCode, parsed.message));
                        }
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at run time and the original exception escapes
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e) so
        // the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
