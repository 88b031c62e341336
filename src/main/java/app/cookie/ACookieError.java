/*
 * Immutable value describing a failed A-Cookie request: the HTTP status and message, plus a second
 * code and message pair, any of which may be null. ACookieCallback reads these fields to build its
 * warning and to decide whether an expiry is stored.
 */
package app.cookie;

import java.util.Objects;

public final class ACookieError {
    public final Integer httpResponseCode;
    public final String httpMessage;
    public final Integer aagResponseCode;
    public final String aagMessage;

    public ACookieError(Integer httpResponseCode, String httpMessage, Integer aagResponseCode, String aagMessage) {
        this.httpResponseCode = httpResponseCode;
        this.httpMessage = httpMessage;
        this.aagResponseCode = aagResponseCode;
        this.aagMessage = aagMessage;
    }

    /**
     * Two errors are equal when all four fields match, with null equal only to null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ACookieError)) {
            return false;
        }
        ACookieError aCookieError = (ACookieError) obj;
        if (!Objects.equals(this.httpResponseCode, aCookieError.httpResponseCode)) {
            return false;
        }
        if (!Objects.equals(this.httpMessage, aCookieError.httpMessage)) {
            return false;
        }
        if (!Objects.equals(this.aagResponseCode, aCookieError.aagResponseCode)) {
            return false;
        }
        if (!Objects.equals(this.aagMessage, aCookieError.aagMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash with null counting as 0; with httpResponseCode 500 and the
        // rest null it gives 500 × 31³ = 14,895,500.
        return ((((((this.httpResponseCode == null ? 0 : this.httpResponseCode.hashCode()) * 31) + (this.httpMessage == null ? 0 : this.httpMessage.hashCode())) * 31) + (
                this.aagResponseCode == null ? 0 : this.aagResponseCode.hashCode())) * 31) + (
                this.aagMessage == null ? 0 : this.aagMessage.hashCode());
    }

    @Override
    public String toString() {
        return "ACookieError(httpResponseCode=" + this.httpResponseCode + ", httpMessage=" + this.httpMessage + ", aagResponseCode=" + this.aagResponseCode + ", aagMessage=" + this.aagMessage + ")";
    }
}
