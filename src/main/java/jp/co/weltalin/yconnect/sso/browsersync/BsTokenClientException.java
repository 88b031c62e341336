package jp.co.weltalin.yconnect.sso.browsersync;

/**
 * A failed browser-sync token request; the message says why.
 */
class BsTokenClientException extends Exception {
    BsTokenClientException(String message) {
        super(message);
    }
}
