/*
 * Holds the result of a token request: the access token, the expires_in value exactly as given,
 * and a refresh token that stays null when the two-argument constructor is used.
 */
package auth.yconnect;

public class AccessToken {

    private String accessToken;
    private long expiration;
    private String refreshToken = null;

    public AccessToken(String accessToken, long expiration) {
        this.accessToken = accessToken;
        this.expiration = expiration;
    }

    public AccessToken(String accessToken, long expiration, String refreshToken) {
        this.accessToken = accessToken;
        this.expiration = expiration;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        String s = "{access_token: " + accessToken + ", expiration: " + Long.toString(expiration);
        // The refresh token is left out when null, so the output reads {access_token: x,
        // expiration: 3600}.
        if (refreshToken != null) {
            s += ", refresh_token: " + refreshToken;
        }
        s += "}";
        return s;
    }
}
