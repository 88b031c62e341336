package auth;

/**
 * Whether the SDK may promote local authentication (device unlock) after login, and the interval
 * between two promotions.
 */
public class LocalAuthenticationPromotionOptions {

    private final boolean enabled;
    private final long interval;

    public LocalAuthenticationPromotionOptions(boolean enabled, long interval) {
        this.enabled = enabled;
        this.interval = interval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getInterval() {
        return interval;
    }
}
