/*
 * Validates a redirect URI returned from an authorization request and exposes its parameters. The
 * constructor first checks the URI prefix, collects the query and fragment pairs into parameters,
 * and rejects error or empty responses. It then compares the returned state with the expected one.
 * Any failure throws AuthorizationException, and subclasses read the collected parameters
 * afterwards.
 */
package auth.yconnect;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;

import app.helpers.Logger;

public class AuthResponse {
    private static final String TAG = "b";

    protected HttpParameters parameters;
    private String expectedPrefix;

    public AuthResponse(Uri response, String expectedRedirectUri, String inputState) throws AuthorizationException {
        parameters = new HttpParameters();
        this.expectedPrefix = expectedRedirectUri;

        validateUri(response);

        // The state check needs parameters already filled, so it must come after validateUri.
        if (inputState == null) {
            String description = "Request parameter 'state' is null.";
            throw new AuthorizationException(description, "");
        }
        Logger.verbose(TAG, "Response state=" + parameters.get("state") + ", Input state=" + inputState);

        if (!inputState.equals(parameters.get("state"))) {
            String description = "Not match state.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, "");
        }
    }

    /**
     * Splits on & and then on =, so each pair needs exactly one = and something before it.
     * code=abc&state=xyz gives two entries, while a=, a=b=c or an empty string throws.
     */
    void parseParams(String params) throws AuthorizationException {
        if (params == null) {
            return;
        }

        String[] keyValues = params.trim().split("&");
        for (String pair : keyValues) {
            String[] keyValue = pair.split("=");
            if (keyValue.length != 2) {
                String description = "Invalid Response Url.";
                Logger.error(TAG, description);
                throw new AuthorizationException(description, params);
            } else {
                try {
                    String key = URLDecoder.decode(keyValue[0].trim(), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].trim(), "UTF-8");
                    parameters.put(key, value);
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure is only logged, and that pair is skipped.
                    Logger.warn(TAG, e.getMessage());
                }
            }
        }
    }

    void validateUri(Uri response) throws AuthorizationException {
        if (response == null) {
            String description = "Not Found Response Url.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, "");
        }

        // Query and fragment carry the authorization code and tokens, so they are not logged
        Logger.verbose(TAG, "Response Url: " + response.getScheme() + "://" + response.getAuthority() + response.getPath());
        // A plain string prefix test on the whole URI, query included. A null expected prefix
        // rejects every response.
        if (expectedPrefix == null || !response.toString().startsWith(expectedPrefix)) {
            String description = "Invalid Response Url.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, response.toString());
        }

        parseParams(response.getEncodedQuery());
        // The fragment is parsed after the query, into the same parameters.
        parseParams(response.getEncodedFragment());

        // An error parameter takes precedence over any other content, so a response that carries
        // both error and code still throws.
        if (parameters.get("error") != null) {
            String error = parameters.get("error");
            String description = parameters.get("error_description");
            Logger.error(TAG, "error=" + error + ", error_description=" + description);
            throw new AuthorizationException(error, description);
        }

        if (parameters.isEmpty()) {
            String description = "Not Found Authorization Parameters.";
            Logger.error(TAG, description);
            throw new AuthorizationException(description, "");
        }
    }
}
