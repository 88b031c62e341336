package jp.co.weltalin.yconnect.core.oauth2;

/**
 * An authorization response was refused: it carried an OAuth 2.0 error, or it did not match the
 * request (redirect URI, state, missing parameters). error and errorDescription are the error
 * fields of the response, or the SDK's own description where the check is its own.
 */
public class AuthorizationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String error;
    private final String errorDescription;

    public AuthorizationException(String error, String errorDescription) {
        super(errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return "error: " + error + " error_description: " + errorDescription + " (" + AuthorizationException.class.getSimpleName() + ")";
    }
}
