/*
 * Checked exception that carries an error code and a readable description for an ID token problem;
 * getters expose both, and toString joins them with the class name.
 */
package jp.co.weltalin.yconnect.core.oidc.idtoken;

public class IdTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
    public IdTokenException(String error, String errorDescription) {
        // The description becomes the exception message, so getMessage returns it; the code is
        // only available through getError.
        super(errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }
    /**
     * This form sets both fields to empty strings, so the getters never return null, but the
     * message stays null because no message is passed to super.
     */
    public IdTokenException() {
        this.error = "";
        this.errorDescription = "";
    }

    @Override
    public String toString() {
        return "error: " + this.error + " error_description: " + this.errorDescription + " (" + IdTokenException.class.getSimpleName() + ")";
    }

    private String error;
    private String errorDescription;
}
