/*
 * Turns either a client-library failure or an error JSON response into one exception. Each
 * instance carries a type (BCE for the client error, BRE for the response), an error key and a
 * code. getErrorTag joins these as type-key-code. BoxInfoException and TaskException read the key,
 * the status code and the code to pick their own codes.
 */
package jp.co.weltalin.android.ybackup.exceptions;

import android.text.TextUtils;

import error.ErrorTagProvider;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;

import app.api.response.JsonResponse;

public class BoxException extends Exception
implements ErrorTagProvider
{
    private int code;
    private String type;
    private String errorKey;

    public BoxException(PSApiClientException e) {
        super(e);
        type = "BCE";
        errorKey = errorKeyFor(e);
        code = e.getErrorCode();
        // A client-side failure has no HTTP status, so -1 marks it. An instance built from a
        // response holds the real status instead.
        statusCode = -1;
    }

    /**
     * Groups client error codes into coarse keys. For example, 8 maps to TIMEOUT and 12 maps to
     * TOKEN. Any code not listed gives UNKNOWN.
     */
    private static String errorKeyFor(PSApiClientException e) {
        int code = e.getErrorCode();
        if (code == 99 || code == 5 || code == 3) {
            return "NETWORK";
        } else if (code == 8) {
            return "TIMEOUT";
        } else if (code == 6 || code == 10 || code == 11 || code == 12) {
            return "TOKEN";
        } else if (code == 4) {
            return "FILE_NOT_FOUND";
        } else if (code == 7) {
            return "CANCEL";
        } else if (code == 9) {
            return "MD5";
        } else if (code == 13) {
            return "IO_ERROR";
        } else {
            return "UNKNOWN";
        }
    }

    private String detail;
    private int statusCode;

    /**
     * This instance has no cause. Both code and statusCode hold the HTTP status, and detail holds
     * the request id.
     */
    public BoxException(JsonResponse response) {
        type = "BRE";
        errorKey = describe(response);
        code = response.getStatusCode();
        statusCode = response.getStatusCode();
        detail = response.getRequestId();
    }

    /**
     * A null or empty server message becomes UNKNOWN, so the tag's middle part is never empty.
     */
    private static String describe(JsonResponse response) {
        String message = response.getErrorMessage();
        if (TextUtils.isEmpty(message)) {
            return "UNKNOWN";
        }
        return message;
    }

    @Override
    public String getErrorTag() {
        return type + "-" + errorKey + "-" + code;
    }

    public int getCode() {
        return code;
    }

    public String getErrorKey()
    {
        return errorKey;
    }

    public String getDetail()
    {
        return detail;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * A response error has no cause, so the server message or UNKNOWN is returned in place of the
     * default message.
     */
    @Override
    public String getMessage() {
        if (isBre()) {
            return errorKey;
        }
        return super.getMessage();
    }

    public boolean isBce() {
        return "BCE".equals(type);
    }

    public boolean isBre() {
        return "BRE".equals(type);
    }
}
