/*
 * Builds an ErrorResponse from an okhttp response without buffering a successful body: on 2xx the
 * body stream goes to a reader supplied by the caller, and otherwise the body is read as UTF-8
 * text for error parsing. loadText and loadTextAlt each pass one of the two reader kinds into
 * readResponse. The body object is always null, and bodyText is null on success.
 */
package app.api.response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.api.ApiClient;
import app.api.UrlRequestClient;
import okhttp3.Response;
import app.io.IoUtils;

public final class TextResponse extends ErrorResponse {
    private TextResponse(int code, String contentType, Object body, String bodyText, String requestId) {
        super(code, contentType, body, bodyText, requestId);
    }

    public static TextResponse loadText(Response httpResponse, ApiClient.RequestOptions.StreamReader streamReader) throws IOException {
        return readResponse(httpResponse, streamReader, null);
    }

    // On success the body stream is handed to the given reader; otherwise the body is read as the error text
    private static TextResponse readResponse(Response httpResponse, ApiClient.RequestOptions.StreamReader streamReader, UrlRequestClient.StringRequestOptions.SimpleStreamReader simpleStreamReader) throws IOException {
        int code = httpResponse.code();
        BufferedReader bufferedReader = null;
        String str;
        try {
            if (BaseResponse.isSuccessCode(code)) {
                // With neither reader given, a 2xx body is not read at all; streamReader is
                // checked first.
                if (streamReader != null) {
                    streamReader.read(httpResponse.body().byteStream());
                } else if (simpleStreamReader != null) {
                    simpleStreamReader.read(httpResponse.body().byteStream());
                }
                str = null;
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.body().byteStream(), "UTF-8"));
                str = BaseResponse.readAll(bufferedReader);
            }
        } finally {
            // Only the error-path reader is closed here; the stream handed to a success reader is
            // not closed in this method.
            IoUtils.closeQuietly(bufferedReader);
        }
        okhttp3.MediaType mediaType = httpResponse.body().contentType();
        return new TextResponse(code, mediaType != null ? mediaType.toString() : null, null, str, httpResponse.header("x-z-photo-storage-requestid"));
    }

    public static TextResponse loadTextAlt(Response httpResponse, UrlRequestClient.StringRequestOptions.SimpleStreamReader simpleStreamReader) throws IOException {
        return readResponse(httpResponse, null, simpleStreamReader);
    }
}
