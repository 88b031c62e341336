package jp.co.weltalin.yconnect.core.api;

/**
 * An API call failed: no answer, an error status, or a body that could not be read.
 */
public class ApiClientException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String error;
    private final String errorDescription;

    public ApiClientException(String error, String errorDescription) {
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
}
