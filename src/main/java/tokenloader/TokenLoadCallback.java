package tokenloader;

import auth.yconnect.AccessToken;

/**
 * Receives the tokens of an authorization code exchange; null when it failed.
 */
public interface TokenLoadCallback {
    void onTokenLoaded(AccessToken accessToken);
}
