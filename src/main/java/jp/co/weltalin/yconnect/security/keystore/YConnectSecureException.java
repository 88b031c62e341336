/*
 * Checked exception for secure keystore failures that records whether recovery is possible; the
 * message-only constructor marks it unrecoverable.
 */
package jp.co.weltalin.yconnect.security.keystore;

public class YConnectSecureException extends Exception {

    private boolean recoverable;

    public YConnectSecureException(String detailMessage) {
        super(detailMessage);
        recoverable = false;
    }

    public YConnectSecureException(Throwable throwable, boolean recoverable) {
        super(throwable);
        this.recoverable = recoverable;
    }
}
