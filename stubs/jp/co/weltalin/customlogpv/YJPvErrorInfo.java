// Stand-in for jp.co.weltalin.customlogpv.YJPvErrorInfo of the maker's page-view SDK (not served
// by any registry). Made by the YJPvLibrary stand-in; passed to YJPvRequestListener.requestFailed
// (EICookieRequestAdapter hands it to CustomLogEICookieManagerErrorInfo.fromYJPvErrorInfo).
package jp.co.weltalin.customlogpv;

/**
 * Why a page-view request failed.
 */
public class YJPvErrorInfo {

    /** The request could not be made from what was given (e.g. no context). */
    public static final int ERROR_INVALID_PARAMETER = 1;
    /** The connection failed or broke. */
    public static final int ERROR_NETWORK = 2;
    /** The server answered with a status other than 2xx. */
    public static final int ERROR_HTTP_STATUS = 3;

    private final int errorCode;
    private final String errorMessage;
    private final int httpStatusCode;

    YJPvErrorInfo(int errorCode, String errorMessage, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return one of the ERROR_ constants
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the HTTP status for ERROR_HTTP_STATUS, otherwise 0
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "YJPvErrorInfo{code=" + errorCode + ", message=" + errorMessage + ", status=" + httpStatusCode + "}";
    }
}
