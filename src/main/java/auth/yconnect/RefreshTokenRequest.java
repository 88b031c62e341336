/*
 * Trades a stored refresh token for a new access token. refresh posts a refresh_token grant and
 * retries through requestToken on 500 or 503. It keeps the client's response time when that is
 * nonzero, then parses and checks the reply and stores the results read by getToken and
 * getExpiresAt.
 */
package auth.yconnect;

import android.content.Context;

import java.io.IOException;

import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.Logger;

public class RefreshTokenRequest extends BaseTokenRequest {
    private static final String TAG = "f";

    private String refreshToken;
    /**
     * Separate from the inherited token field; refresh assigns this one, and the overriding
     * getToken returns it.
     */
    private AccessToken token;
    /**
     * Stays 0 until a response reports a nonzero response time, and keeps its earlier value when a
     * later response reports 0.
     */
    private long expiresAt;

    public RefreshTokenRequest(Context context, String tokenEndpoint, String refreshToken, String clientId, String sdkVersion) {
        super(context, tokenEndpoint, clientId, sdkVersion);
        this.refreshToken = refreshToken;
    }

    @Override
    public AccessToken getToken() {
        return token;
    }

    public void refresh() throws RefreshTokenException {
        // Make Request
        final HttpParameters httpParameters = new HttpParameters();
        httpParameters.put("grant_type", "refresh_token");
        httpParameters.put("refresh_token", refreshToken);
        httpParameters.put("client_id", clientId);
        httpParameters.put("sdk", sdkVersion + "a");

        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.put("X-Yahoo-YConnect-Client-ID", clientId);

        try {
            httpClient.requestPost(tokenEndpoint, httpParameters, httpHeaders);
        } catch (IOException e) {
            throw new RefreshTokenException("network_error", "Network error has occurred.");
        }

        // if the server returned 500 or 503
        if (isServerError()) {
            requestToken(httpParameters, httpHeaders);
        }

        // Taken after any retries, so it reflects the last response received.
        if (httpClient.getResponseTime() != 0) {
            expiresAt = httpClient.getResponseTime();
        }

        Logger.verbose(TAG, httpClient.getResponseHeaders().toString());

        // Parse
        JSONObject json;

        String json_string = httpClient.getResponseBody();
        try {
            json = new JSONObject(json_string);
        } catch (JSONException e1) {
            throw new RefreshTokenException("system_error", "Response body is not JSON format.");
        }

        checkResponse(httpClient.getStatusCode(), json);

        String accessToken = json.optString("access_token");
        // A missing expires_in makes Long.parseLong throw NumberFormatException, which bypasses
        // the RefreshTokenException path.
        long expiration = Long.parseLong(json.optString("expires_in"));
        String refreshToken = json.optString("refresh_token");

        // The new refresh_token from the reply is stored in the token, while the refreshToken
        // field keeps the one that was sent.
        token = new AccessToken(accessToken, expiration, refreshToken);
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
