/*
 * Defines the checked exception for the core library, carrying an integer error code next to the
 * message, with an optional wrapped cause whose message becomes this exception's message.
 */
package jp.co.weltalin.android.photostorage.lib.core;

/**
 * コアライブラリにおける例外を扱うクラス.
 */
public class PSApiClientException extends Exception {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public PSApiClientException(int errorCode) {
        this.errorCode = errorCode;
    }

    public PSApiClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PSApiClientException(Exception e) {
        // Wrapping an exception without a code gives error code 1.
        this(1, e);
    }

    public PSApiClientException(int errorCode, Exception e) {
        // Reuses the cause's message, so getMessage() is null when the cause has no message.
        super(e.getMessage(), e);
        this.errorCode = errorCode;
    }

}
