/*
 * Maps either a login-side YConnectException or a BoxException to one numeric code. Each
 * constructor tests its conditions in order and takes the first match.
 */
package jp.co.weltalin.android.ybackup.exceptions;

import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;

public class BoxInfoException extends Exception {

    private int code;

    /**
     * Re-login is tested before refresh-token, so an exception that reports both yields 1001.
     * Anything unmatched yields 1999.
     */
    public BoxInfoException(YConnectException e) {
        super(e);
        if (e.isReLoginRequired()) {
            code = 1001;
        } else if (e.isRefreshTokenError()) {
            code = 1000;
        } else if (e.isYJLoginError()) {
            code = 1002;
        } else {
            code = 1999;
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * Keys are tested before the status, so a TOKEN key gives 1000 even with status 401. A BCE
     * instance has status -1, so it gives 9999 unless its key matches. For a BRE instance, 401
     * gives 1999, 404 gives 4000 and 503 gives 5000.
     */
    public BoxInfoException(BoxException e) {
        super(e);
        String errorKey = e.getErrorKey();
        int statusCode = e.getStatusCode();
        if ("API_MAINTENANCE".equals(errorKey)) {
            code = 5001;
        } else if ("TOKEN".equals(errorKey)) {
            code = 1000;
        } else if ("NETWORK".equals(errorKey)) {
            code = 2000;
        } else if ("TIMEOUT".equals(errorKey)) {
            code = 2001;
        } else if (statusCode == 401) {
            code = 1999;
        } else if (400 <= statusCode && statusCode <= 499) {
            code = 4000;
        } else if (500 <= statusCode && statusCode <= 599) {
            code = 5000;
        } else {
            code = 9999;
        }
    }
}
