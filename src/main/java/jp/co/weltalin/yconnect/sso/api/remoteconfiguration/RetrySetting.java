/*
 * An immutable holder of the retry limits that RemoteConfigData builds from the "retry" object of
 * the remote configuration. It falls back to the defaults below when that object, or any one of
 * its keys, is missing.
 */
package jp.co.weltalin.yconnect.sso.api.remoteconfiguration;

/**
 * Retry limits for token requests: how many retries, the first wait and the longest wait (ms).
 */
public class RetrySetting {

    /**
     * These are package-private so that RemoteConfigData can pass them to optInt and optLong as
     * fallbacks.
     */
    static final int DEFAULT_MAX_RETRY_COUNT = 3;
    static final long DEFAULT_RETRY_INTERVAL = 1000L;
    static final long DEFAULT_MAX_RETRY_INTERVAL = 10000L;

    private final int maxRetryCount;
    private final long retryInterval;
    private final long maxRetryInterval;

    public RetrySetting() {
        this(DEFAULT_MAX_RETRY_COUNT, DEFAULT_RETRY_INTERVAL, DEFAULT_MAX_RETRY_INTERVAL);
    }

    /**
     * Values are kept exactly as passed, with no range check.
     */
    public RetrySetting(int maxRetryCount, long retryInterval, long maxRetryInterval) {
        this.maxRetryCount = maxRetryCount;
        this.retryInterval = retryInterval;
        this.maxRetryInterval = maxRetryInterval;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public long getMaxRetryInterval() {
        return maxRetryInterval;
    }
}
