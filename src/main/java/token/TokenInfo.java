package token;

import android.util.Base64;

import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The claims of an ID token (a three-part dot-separated JWT), read from its middle part. The
 * signature is not checked here.
 */
public class TokenInfo {

    private final String token;
    private final String issuer;
    private final String yid;
    private final String sguid;
    private final String alias;
    private final String nonce;
    private final long expiration;
    private final long issuedAt;

    public TokenInfo(String idToken) throws IdTokenException {
        if (idToken == null) {
            throw new IdTokenException("invalid_id_token", "IdToken is null.");
        }
        String[] split = idToken.split("\\.", 0);
        if (split.length != 3) {
            throw new IdTokenException("invalid_id_token", "Invalid IdToken format.");
        }
        try {
            // URL-safe Base64 without padding, as JWT writes it.
            String payload = new String(Base64.decode(split[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
            JSONObject claims = new JSONObject(payload);
            this.token = idToken;
            this.issuer = claims.optString("iss");
            this.yid = claims.optString("sub");
            this.sguid = claims.optString("sguid", null);
            this.alias = claims.optString("alias");
            this.nonce = claims.optString("nonce");
            this.expiration = claims.optLong("exp");
            this.issuedAt = claims.optLong("iat");
        } catch (JSONException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new IdTokenException("invalid_id_token", e.getMessage());
        }
    }

    public String getToken() {
        return token;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getYid() {
        return yid;
    }

    public String getSguid() {
        return sguid;
    }

    /**
     * The user's ID as a deep-link token's user_id names it: the yid.
     */
    public String getUserId() {
        return yid;
    }

    /**
     * The name shown for the user ("alias" claim); "" when the token has none.
     */
    public String getAlias() {
        return alias;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Expiry in seconds since the epoch; 0 when the token has no exp claim.
     */
    public long getExpiration() {
        return expiration;
    }

    /**
     * Issue time in seconds since the epoch; 0 when the token has no iat claim.
     */
    public long getIssuedAt() {
        return issuedAt;
    }

    /**
     * 2 for a token issued by the v2 endpoints (issuer path /yconnect/v2), else 1.
     */
    public int getVersion() {
        return issuer != null && issuer.contains("/yconnect/v2") ? 2 : 1;
    }
}
