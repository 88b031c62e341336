/*
 * Mutable holder for one int error code, starting at -1.
 */
package cookie.client;

public final class ErrorCodeHolder {
    public int errorCode = -1;
}
