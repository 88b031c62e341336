/*
 * Immutable result of an A-Cookie request: status fields, the cookie name and value, a list of
 * WebView cookie strings, an optional expiry and a pre-id. ACookieCallback copies the name, value,
 * webview list and expire into storage and keeps preId for later requests; the other fields are
 * only compared and printed here.
 */
package app.cookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ACookieResponse {
    public final Integer responseCode;
    public final String message;
    public final Integer status;
    /**
     * When null, the callback falls back to CookieExpiry.computeExpiry().
     */
    public final Long expire;
    public final String name;
    public final String value;
    /**
     * Raw list, filled from the ArrayList the constructor takes; callers read its entries as
     * cookie strings.
     */
    public final List webview;
    public final String preId;

    public ACookieResponse(Integer responseCode, String message, Integer status, Long expire, String name, String value, ArrayList webview, String preId) {
        this.responseCode = responseCode;
        this.message = message;
        this.status = status;
        this.expire = expire;
        this.name = name;
        this.value = value;
        this.webview = webview;
        this.preId = preId;
    }

    /**
     * Equality covers all eight fields with null-safe comparison; the webview lists must hold
     * equal strings in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ACookieResponse)) {
            return false;
        }
        ACookieResponse aCookieResponse = (ACookieResponse) obj;
        if (!Objects.equals(this.responseCode, aCookieResponse.responseCode)) {
            return false;
        }
        if (!Objects.equals(this.message, aCookieResponse.message)) {
            return false;
        }
        if (!Objects.equals(this.status, aCookieResponse.status)) {
            return false;
        }
        if (!Objects.equals(this.expire, aCookieResponse.expire)) {
            return false;
        }
        if (!Objects.equals(this.name, aCookieResponse.name)) {
            return false;
        }
        if (!Objects.equals(this.value, aCookieResponse.value)) {
            return false;
        }
        if (!Objects.equals(this.webview, aCookieResponse.webview)) {
            return false;
        }
        if (Objects.equals(this.preId, aCookieResponse.preId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the eight field hashes with factor 31, null fields adding 0, so an all-null
        // response hashes to 0.
        return ((((((((((((((this.responseCode == null ? 0 : this.responseCode.hashCode()) * 31) + (this.message == null ? 0 : this.message.hashCode())) * 31) + (
                this.status == null ? 0 : this.status.hashCode())) * 31) + (this.expire == null ? 0 : this.expire.hashCode())) * 31) + (this.name == null ? 0 : this.name.hashCode())) * 31) + (
                this.value == null ? 0 : this.value.hashCode())) * 31) + (this.webview == null ? 0 : this.webview.hashCode())) * 31) + (this.preId == null ? 0 : this.preId.hashCode());
    }

    @Override
    public String toString() {
        return "ACookieResponse(responseCode=" + this.responseCode + ", message=" + this.message + ", status=" + this.status + ", expire=" + this.expire + ", name=" + this.name + ", value=" + this.value + ", webview=" + this.webview + ", preId=" + this.preId + ")";
    }
}
