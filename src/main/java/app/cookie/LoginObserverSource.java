package app.cookie;

/**
 * Watches the login state for the A-Cookie client; implemented by LoginObserver.
 */
public interface LoginObserverSource {
}
