/*
 * Receives the overall outcome of one token migration run.
 */
package app.token;

public interface TokenUpdateListener {
    void onTokensUpdated(Boolean success);
}
