package jp.co.weltalin.yconnect.sso.api.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's remote configuration: how token requests retry and how long the HTTP client waits.
 * A part missing from the answer keeps its default; new RemoteConfigData() is all defaults.
 */
public class RemoteConfigData {

    private final RetrySetting retrySetting;
    private final TimeoutSetting timeoutSetting;
    /** How long the answer may be cached, in milliseconds. */
    private final int cacheDuration;

    public RemoteConfigData() {
        this.retrySetting = new RetrySetting();
        this.timeoutSetting = new TimeoutSetting();
        this.cacheDuration = 0;
    }

    /**
     * Reads {"retry": {"max_retry_count", "retry_interval", "max_retry_interval"},
     * "timeout": {"connect_timeout", "read_timeout"}} (intervals and timeouts in milliseconds).
     */
    public RemoteConfigData(String json, int cacheDuration) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject retry = root.optJSONObject("retry");
        JSONObject timeout = root.optJSONObject("timeout");
        this.retrySetting = retry == null ? new RetrySetting() : new RetrySetting(
                retry.optInt("max_retry_count", RetrySetting.DEFAULT_MAX_RETRY_COUNT),
                retry.optLong("retry_interval", RetrySetting.DEFAULT_RETRY_INTERVAL),
                retry.optLong("max_retry_interval", RetrySetting.DEFAULT_MAX_RETRY_INTERVAL));
        this.timeoutSetting = timeout == null ? new TimeoutSetting() : new TimeoutSetting(
                timeout.optLong("connect_timeout", TimeoutSetting.DEFAULT_CONNECT_TIMEOUT),
                timeout.optLong("read_timeout", TimeoutSetting.DEFAULT_READ_TIMEOUT));
        this.cacheDuration = cacheDuration;
    }

    public RetrySetting getRetrySetting() {
        return retrySetting;
    }

    public TimeoutSetting getTimeoutSetting() {
        return timeoutSetting;
    }

    public int getCacheDuration() {
        return cacheDuration;
    }
}
