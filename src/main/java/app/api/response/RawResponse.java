/*
 * Reads an okhttp response body into a String at once and wraps it with the status code, content
 * type and request-id header, so JsonResponse subclasses can parse it as often as needed. With no
 * body, both the body and the content type stay null.
 */
package app.api.response;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RawResponse extends BaseResponse {
    private RawResponse(int code, String contentType, String body, String requestId) {
        super(code, contentType, body, requestId);
    }

    public static RawResponse fromResponse(Response httpResponse) throws java.io.IOException {
        String body;
        ResponseBody responseBody = httpResponse.body();
        String contentType = null;
        if (responseBody != null) {
            // string() consumes the okhttp body, so it cannot be read a second time.
            body = responseBody.string();
            MediaType mediaType = responseBody.contentType();
            if (mediaType != null) {
                contentType = mediaType.toString();
            }
        } else {
            body = null;
        }
        return new RawResponse(httpResponse.code(), contentType, body, httpResponse.header("x-z-photo-storage-requestid"));
    }

    public String getBody() {
        return (String) this.body;
    }

    public boolean isSuccessful() {
        return BaseResponse.isSuccessCode(this.code);
    }
}
