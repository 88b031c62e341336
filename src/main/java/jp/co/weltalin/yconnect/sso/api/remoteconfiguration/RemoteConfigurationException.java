/*
 * Checked error from the remote configuration fetch, carrying a code such as "network_error" and a
 * message; its constructor is package-private.
 */
package jp.co.weltalin.yconnect.sso.api.remoteconfiguration;

public class RemoteConfigurationException extends Exception {
    private String errorCode;
    private String errorMessage;

    RemoteConfigurationException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
