/*
 * Builds an authorization request URI from a base URL plus client_id, response_type, state and
 * redirect_uri. The setters store the last three until build appends them. appendParamIfAbsent
 * adds extra query parameters to the same builder.
 */
package auth.yconnect;

import android.net.Uri;

import app.helpers.Logger;

public class AuthUrlBuilder {
    private static final String TAG = "c";

    private Uri.Builder builder;
    private String authUrl;
    private String clientId;
    private String responseType;
    private String state;
    private String redirectUri;


    public AuthUrlBuilder(String authUrl, String clientId) {
        this.authUrl = authUrl;
        this.clientId = clientId;
        this.builder = new Uri.Builder();
    }

    public Uri build() {
        // Only the scheme, authority and path are copied from authUrl, so any query that authUrl
        // carries is dropped.
        Uri uri = Uri.parse(authUrl);
        builder.scheme(uri.getScheme());
        builder.authority(uri.getAuthority());
        builder.path(uri.getPath());

        builder.appendQueryParameter("client_id", clientId);
        builder.appendQueryParameter("response_type", responseType);
        builder.appendQueryParameter("state", state);
        builder.appendQueryParameter("redirect_uri", redirectUri);

        Logger.verbose(TAG, builder.build().toString());
        return builder.build();
    }

    public void appendParamIfAbsent(String key, String value) {
        Uri uri = builder.build();
        // Checks only parameters already in the builder, not the four fields that build adds
        // later.
        String _value = uri.getQueryParameter(key);

        if (_value == null) builder.appendQueryParameter(key, value);
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public void setState(String state) {
        this.state = state;
    }
}
