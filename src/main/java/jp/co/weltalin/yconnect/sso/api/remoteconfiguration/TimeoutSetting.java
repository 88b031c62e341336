/*
 * An immutable pair of timeouts, in milliseconds, that HttpClient.execute applies to each request.
 * RemoteConfigData fills it from the remote "timeout" object, and any missing key falls back to
 * 10000 ms.
 */
package jp.co.weltalin.yconnect.sso.api.remoteconfiguration;

/**
 * Connect and read timeouts of the SDK's HTTP client, in milliseconds.
 */
public class TimeoutSetting {

    static final long DEFAULT_CONNECT_TIMEOUT = 10000L;
    static final long DEFAULT_READ_TIMEOUT = 10000L;

    private final long connectTimeout;
    private final long readTimeout;

    public TimeoutSetting() {
        this(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public TimeoutSetting(long connectTimeout, long readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }
}
