/*
 * Holds what every API response shares: the status code, the content type with its parameters
 * removed, a body object and a request id, all set once at construction. Subclasses use the static
 * helpers to classify a status code and to read a whole text stream.
 */
package app.api.response;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class BaseResponse {
    protected final Object body;
    protected final int code;
    protected final String contentType;
    protected final String requestId;

    protected BaseResponse(int code, String contentType, Object body, String requestId) {
        this.code = code;
        this.contentType = stripContentType(contentType);
        this.body = body;
        this.requestId = requestId;
    }

    /**
     * Any 2xx code counts as success, so 200 and 299 pass while 199 and 300 do not.
     */
    protected static final boolean isSuccessCode(int code) {
        return code >= 200 && code < 300;
    }

    // Drops parameters such as "; charset=..." from the content type
    private static String stripContentType(String str) {
        if (str == null) {
            return null;
        }
        // For "application/json; charset=utf-8" the cut at the first semicolon leaves
        // "application/json"; a value with no semicolon is returned whole.
        int indexOf = str.indexOf(";");
        return indexOf == -1 ? str : str.substring(0, indexOf);
    }

    /**
     * Joins the lines with their terminators dropped, because readLine strips them, so a
     * multi-line body comes back as one line; an empty stream gives an empty string.
     */
    protected static final String readAll(BufferedReader bufferedReader) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                return sb.toString();
            }
            sb.append(readLine);
        }
    }

    public int getCode() {
        return this.code;
    }

    public String getRequestId() {
        return this.requestId;
    }
}
