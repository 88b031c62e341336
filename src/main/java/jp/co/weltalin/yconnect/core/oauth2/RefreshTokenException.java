package jp.co.weltalin.yconnect.core.oauth2;

/**
 * A token request failed. error and errorDescription are the OAuth 2.0 error fields (or the SDK's
 * own, such as "network_error"); errorCode is set only where the SDK gives one.
 */
public class RefreshTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String error;
    private final String errorDescription;
    private final String errorCode;

    public RefreshTokenException(String error, String errorDescription) {
        this(error, errorDescription, null);
    }

    public RefreshTokenException(String error, String errorDescription, String errorCode) {
        super(errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorCode = errorCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * True when the stored grant can no longer be used: the server rejected the refresh token
     * (invalid_grant) or the ID token has expired. Network and system errors may pass on retry.
     */
    public boolean isReLoginRequired() {
        return "invalid_grant".equals(error) || "expired_idToken".equals(error);
    }

    @Override
    public String toString() {
        return "error: " + error + " error_description: " + errorDescription + " (" + RefreshTokenException.class.getSimpleName() + ")";
    }
}
