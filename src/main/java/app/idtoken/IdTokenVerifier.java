package app.idtoken;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.helpers.Logger;

/**
 * Checks the claims of an ID token returned by the authorization or grant endpoint: the issuer,
 * the audience (this app's client id), the nonce of the request, the expiry and, when the code or
 * access token issued with it is given, c_hash or at_hash. The signature is not checked here.
 */
public final class IdTokenVerifier {
    private static final String TAG = "IdTokenVerifier";
    /** The issuer of the v2 endpoints, used when the caller names none. */
    private static final String DEFAULT_ISSUER = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2";

    private IdTokenVerifier() {
    }

    /**
     * @param idToken     the ID token (a three-part JWT)
     * @param clientId    the expected audience
     * @param nonce       the nonce sent with the authorization request
     * @param code        the authorization code issued with the token, checked against c_hash; may be null
     * @param accessToken the access token issued with the token, checked against at_hash; may be null
     * @param issuer      the expected issuer; null for the v2 endpoints' issuer
     * @return true when every check passes
     */
    public static boolean verify(String idToken, String clientId, String nonce, String code,
                                 String accessToken, String issuer) {
        if (TextUtils.isEmpty(idToken)) {
            Logger.error(TAG, "IdToken is empty.");
            return false;
        }
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) {
            Logger.error(TAG, "Invalid IdToken format.");
            return false;
        }
        JSONObject claims;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            claims = new JSONObject(new String(payload, Charset.forName("UTF-8")));
        } catch (IllegalArgumentException | JSONException e) {
            Logger.error(TAG, "IdToken payload is not readable.");
            return false;
        }

        String expectedIssuer = issuer == null ? DEFAULT_ISSUER : issuer;
        if (!expectedIssuer.equals(claims.optString("iss"))) {
            Logger.error(TAG, "Not match iss.");
            return false;
        }
        if (TextUtils.isEmpty(clientId) || !hasAudience(claims, clientId)) {
            Logger.error(TAG, "Not match aud.");
            return false;
        }
        if (TextUtils.isEmpty(nonce) || !nonce.equals(claims.optString("nonce"))) {
            Logger.error(TAG, "Not match nonce.");
            return false;
        }
        long exp = claims.optLong("exp", 0L);
        if (exp <= System.currentTimeMillis() / 1000L) {
            Logger.error(TAG, "IdToken has expired.");
            return false;
        }
        if (code != null && !halfHash(code).equals(claims.optString("c_hash"))) {
            Logger.error(TAG, "Not match c_hash.");
            return false;
        }
        if (accessToken != null && !halfHash(accessToken).equals(claims.optString("at_hash"))) {
            Logger.error(TAG, "Not match at_hash.");
            return false;
        }
        return true;
    }

    /** aud is either one string or an array of strings. */
    private static boolean hasAudience(JSONObject claims, String clientId) {
        JSONArray audiences = claims.optJSONArray("aud");
        if (audiences == null) {
            return clientId.equals(claims.optString("aud"));
        }
        for (int i = 0; i < audiences.length(); i++) {
            if (clientId.equals(audiences.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * c_hash / at_hash: the left half of SHA-256 over the ASCII value, Base64 URL without padding.
     */
    private static String halfHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("US-ASCII")));
            return Base64.encodeToString(Arrays.copyOf(digest, digest.length / 2),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
