/*
 * Holds one ID token and one access token in static fields shared by the whole process. Every
 * accessor synchronizes on the class, so a read sees the latest write from any thread. Both tokens
 * are null until set.
 */
package app.security;

public final class TokenStore {

    private static String idToken;
    private static String accessToken;

    public static synchronized String getAccessToken() {
        return accessToken;
    }

    public static synchronized String getIdToken() {
        return idToken;
    }

    public static synchronized void setAccessToken(String accessToken) {
        TokenStore.accessToken = accessToken;
    }

    public static synchronized void setIdToken(String idToken) {
        TokenStore.idToken = idToken;
    }
}
