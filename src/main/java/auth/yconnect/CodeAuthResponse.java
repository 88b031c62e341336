/*
 * Narrows an authorization redirect to the code flow. Construction runs every URI, error and state
 * check in AuthResponse, and the getters then read single values from the collected parameters.
 */
package auth.yconnect;

import android.net.Uri;

import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;

import app.helpers.Logger;

public class CodeAuthResponse extends AuthResponse {
    private static final String TAG = "e";

    public CodeAuthResponse(final Uri response, final String expectedRedirectUri, final String inputState) throws AuthorizationException {
        super(response, expectedRedirectUri, inputState);
    }

    public String getCode() throws AuthorizationException {
        String code = parameters.get("code");
        // A missing code or id_token throws AuthorizationException, unlike getServiceUrl, which
        // returns null when its value is absent.
        if (code == null) {
            String description = "No authorization code parameter.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, "");
        }
        return code;
    }

    public String getIdToken() throws AuthorizationException {
        String idToken = parameters.get("id_token");
        if (idToken == null) {
            String description = "Not found id_token parameters.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, "");
        }
        return idToken;
    }

    public String getServiceUrl() {
        return parameters.get("service_url");
    }
}
