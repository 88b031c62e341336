/*
 * Wraps a login-library exception and fixes its error code and flags from the wrapped type at
 * construction, so callers can branch on isRefreshTokenError, isReLoginRequired or isYJLoginError
 * and log getErrorTag.
 */
package jp.co.weltalin.android.ybackup.data.exceptions;

import error.ErrorTagProvider;

import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.sso.YJLoginException;

/**
 * Y! Connect 関連で発生するException
 */
public class YConnectException  extends Exception implements ErrorTagProvider {

    private int errorCode;
    private boolean refreshTokenError = false;
    private boolean reLoginRequired = false;
    private boolean yjLoginError =false;

    public YConnectException(Exception exception) {
        super(exception);
        errorCode = resolveErrorCode(exception);
        if (exception instanceof RefreshTokenException) {
            refreshTokenError = true;
            reLoginRequired = ((RefreshTokenException) exception).isReLoginRequired();
        } else if (exception instanceof YJLoginException) {
            yjLoginError =true;
        }
    }

    /**
     * Maps a RefreshTokenException to 12 when re-login is required and to 11 otherwise, a
     * YJLoginException to 101, and anything else to 99; for example a refresh failure that needs
     * re-login gives the tag YC-LOGIN-12.
     */
    private int resolveErrorCode(Exception exception) {
        if (exception instanceof RefreshTokenException) {
            if (((RefreshTokenException) exception).isReLoginRequired()) {
                return 12;
            } else {
                return 11;
            }
        } else if (exception instanceof YJLoginException) {
            return 101;
        }
        return 99;
    }

    @Override
    public String getErrorTag() {
        return "YC-LOGIN-" + errorCode;
    }

    public boolean isRefreshTokenError() {
        return refreshTokenError;
    }

    public boolean isReLoginRequired() {
        // True only for refresh-token errors, since reLoginRequired is set only in that branch of
        // the constructor.
        return refreshTokenError && reLoginRequired;
    }

    public boolean isYJLoginError() {
        return yjLoginError;
    }

}
