/*
 * Immutable pair of a billing response code and debug message, both fixed in the constructor.
 */
package app.billing;

public final class BillingResponse {

    public BillingResponse(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    private final int responseCode;
    private final String debugMessage;
}
