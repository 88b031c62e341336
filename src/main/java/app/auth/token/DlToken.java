/*
 * Parses a dot-separated, three-part token by Base64-decoding only its middle part as JSON and
 * copying the known claims into fields through the setters. The constructor does all the work, so
 * an instance either holds every parsed claim or construction fails with IdTokenException. The
 * whole JSON object is also kept, and toString prints it back.
 */
package app.auth.token;

import android.util.Base64;

import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;

import org.json.JSONException;
import org.json.JSONObject;

public class DlToken {

    private String alias;
    private String audience;
    private String authorizedParty;
    private JSONObject claims;
    private int dlFlag;
    private long expiration;
    private long issuedAt;
    private String issuer;
    private String nonce;
    private String userId;

    public DlToken(String accessToken) throws IdTokenException {
        // Limit 0 drops trailing empty strings, so "h.p.s" gives three parts but "h.p." gives two
        // and is rejected.
        String[] split = accessToken.split("\\.", 0);
        if (split.length != 3) {
            throw new IdTokenException("Invalid DL Token.", "");
        }
        try {
            // Flag 8 is Android's URL_SAFE, matching the base64url alphabet; the first and third
            // parts are never decoded or checked.
            String str = new String(Base64.decode(split[1], 8));
            JSONObject jSONObject = new JSONObject(str);
            // The opt getters never throw for a missing key: absent strings become "" and absent
            // numbers become 0, so an empty object "{}" still builds a token.
            setIssuer(jSONObject.optString("iss"));
            setUserId(jSONObject.optString("user_id"));
            setNonce(jSONObject.optString("nonce"));
            setAudience(jSONObject.optString("aud"));
            setAuthorizedParty(jSONObject.optString("azp"));
            setAlias(jSONObject.optString("alias"));
            setExpiration(jSONObject.optLong("exp"));
            setIssuedAt(jSONObject.optLong("iat"));
            // dl_flag falls back to 0 when absent or not numeric.
            setDlFlag(jSONObject.optInt("dl_flag", 0));
            // Keeping the full object lets toString show claims that have no field of their own.
            setClaims(jSONObject);
        } catch (JSONException e) {
            throw new IdTokenException("Invalid DL Token.", e.getMessage());
        }
    }


    public String getAlias() {
        return this.alias;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAlias(String str) {
        this.alias = str;
    }

    public void setAudience(String str) {
        this.audience = str;
    }

    public void setAuthorizedParty(String str) {
        this.authorizedParty = str;
    }

    public void setDlFlag(int i) {
        this.dlFlag = i;
    }

    public void setExpiration(long j) {
        this.expiration = j;
    }

    public void setIssuedAt(long j) {
        this.issuedAt = j;
    }

    public void setIssuer(String str) {
        this.issuer = str;
    }

    public void setClaims(JSONObject jSONObject) {
        this.claims = jSONObject;
    }

    public void setNonce(String str) {
        this.nonce = str;
    }

    public void setUserId(String str) {
        this.userId = str;
    }

    /**
     * Prints the decoded payload JSON, not the original encoded token.
     */
    public String toString() {
        return this.claims.toString();
    }
}
