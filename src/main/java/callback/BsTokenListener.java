package callback;

/**
 * Result of the browser-sync token request (BsTokenTask), delivered on the main thread.
 */
public interface BsTokenListener {
    void onTokenFailed();

    void onTokenReceived(String token);
}
