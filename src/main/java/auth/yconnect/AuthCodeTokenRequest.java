/*
 * POSTs an authorization_code grant to the token endpoint through the inherited HTTP client. If
 * the status is 500 or 503, exchangeCode hands the same parameters to requestToken for retries. It
 * then parses the latest response body and checks its status before building the AccessToken that
 * getToken returns.
 */
package auth.yconnect;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.Logger;

/**
 * Exchanges an authorization code for tokens.
 */
public class AuthCodeTokenRequest extends BaseTokenRequest {
    private static final String TAG = "g";

    private String code;
    private String idToken;
    private String redirectUri;
    private String codeVerifier;

    public AuthCodeTokenRequest(Context context, String tokenEndpoint, String code, String redirectUri, String clientId, String codeVerifier, String sdkVersion) {
        super(context, tokenEndpoint, clientId, sdkVersion);
        this.code = code;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
    }

    public void exchangeCode() throws RefreshTokenException {
        // Make Request
        HttpParameters httpParameters = new HttpParameters();
        httpParameters.put("grant_type", "authorization_code");
        httpParameters.put("code", code);
        httpParameters.put("redirect_uri", redirectUri);
        httpParameters.put("client_id", clientId);
        httpParameters.put("sdk", sdkVersion + "a");
        // code_verifier is sent only when a verifier was given; both null and empty skip it.
        if (!TextUtils.isEmpty(codeVerifier)) {
            httpParameters.put("code_verifier", codeVerifier);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.put("X-Yahoo-YConnect-Client-ID", clientId);

        try {
            // The response status, headers and body stay in the shared client, so every read below
            // sees the last request sent.
            httpClient.requestPost(tokenEndpoint, httpParameters, httpHeaders);
        } catch (IOException e) {
            throw new RefreshTokenException("network_error", "Network error has occurred.");
        }

        // if the server returned 500 or 503
        if (isServerError()) {
            requestToken(httpParameters, httpHeaders);
        }

        Logger.verbose(TAG, httpClient.getResponseHeaders().toString());

        // Parse
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(httpClient.getResponseBody());
        } catch (JSONException e) {
            throw new RefreshTokenException("system_error", "Response body is not JSON format.");
        }

        // This runs only after JSON parsing succeeds, so a non-JSON error page is reported as
        // system_error before its status is checked.
        checkResponse(httpClient.getStatusCode(), jsonObject);

        String accessToken = jsonObject.optString("access_token");
        // If expires_in is absent, optString yields an empty string and Long.parseLong throws
        // NumberFormatException, which escapes as an unchecked exception rather than a
        // RefreshTokenException.
        long expiration = Long.parseLong(jsonObject.optString("expires_in"));
        String refreshToken = jsonObject.optString("refresh_token");

        this.token = new AccessToken(accessToken, expiration, refreshToken);
        this.idToken = jsonObject.optString("id_token");
    }
}
