package app.cookie;

/**
 * Sends A-Cookie requests; implemented by CookieClient.
 */
public interface AckRequestSender {
}
