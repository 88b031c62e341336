package app.api.response;

import jc.b0_2;
import jc.c0_2;
import jc.w_2;

public final class RawResponse extends BaseResponse {
    private RawResponse(int code, String contentType, String body, String requestId) {
        super(code, contentType, body, requestId);
    }

    /**
     * The whole body is read into a string up front. With no body, both body and contentType are
     * null.
     */
    public static RawResponse fromResponse(b0_2 httpResponse) {
        String body;
        c0_2 responseBody = httpResponse.a();
        String contentType = null;
        if (responseBody != null) {
            body = responseBody.F();
            w_2 mediaType = responseBody.s();
            // A body without a media type leaves contentType null while still keeping the text.
            if (mediaType != null) {
                contentType = mediaType.toString();
            }
        } else {
            body = null;
        }
        return new RawResponse(httpResponse.w(), contentType, body, httpResponse.I("x-z-photo-storage-requestid"));
    }

    public String getBody() {
        return (String) this.body;
    }

    public boolean isSuccessful() {
        return BaseResponse.isSuccessCode(this.code);
    }
}
