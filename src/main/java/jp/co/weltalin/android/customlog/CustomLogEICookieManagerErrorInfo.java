/*
 * Carries the code and message of a failed EI cookie request. fromYJPvErrorInfo copies both out of
 * the page-view library's error info, and the two getters read them back for a
 * CustomLogEICookieManagerListener's onGenerateFail.
 */
package jp.co.weltalin.android.customlog;

import jp.co.weltalin.customlogpv.YJPvErrorInfo;

/**
 * Why an EI cookie request failed, taken from the page-view library's error info.
 */
public class CustomLogEICookieManagerErrorInfo {

    private final int errorCode;
    private final String errorMessage;

    CustomLogEICookieManagerErrorInfo(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static CustomLogEICookieManagerErrorInfo fromYJPvErrorInfo(YJPvErrorInfo info) {
        // A null info still yields an object, with code 0 and an empty message, so this method
        // never returns null.
        if (info == null) {
            return new CustomLogEICookieManagerErrorInfo(0, "");
        }
        return new CustomLogEICookieManagerErrorInfo(info.getErrorCode(), info.getErrorMessage());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
