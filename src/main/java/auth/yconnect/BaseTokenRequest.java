/*
 * Shared base for token requests. Subclasses post a form with the one HttpClient created here.
 * When isServerError sees 500 or 503, they call requestToken to resend the form under retry
 * settings. They then pass the final status and the parsed JSON to checkResponse before storing an
 * AccessToken in token. The client keeps only the latest response, so status, body and headers
 * must be read after the last request.
 */
package auth.yconnect;

import android.content.Context;

import java.io.IOException;

import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.sso.api.remoteconfiguration.RemoteConfigData;
import jp.co.weltalin.yconnect.sso.api.remoteconfiguration.RemoteConfigurationClient;
import jp.co.weltalin.yconnect.sso.api.remoteconfiguration.RemoteConfigurationException;
import jp.co.weltalin.yconnect.sso.api.remoteconfiguration.RetrySetting;

import org.json.JSONObject;

import app.helpers.Logger;
import app.retry.RetryExecutor;

public abstract class BaseTokenRequest {
    private static final String TAG = "a";

    protected String tokenEndpoint;
    protected String clientId;
    protected String sdkVersion;
    /**
     * Created once per request object, so every response read reflects the most recent post
     * through it.
     */
    protected HttpClient httpClient;
    protected AccessToken token;

    protected Context context;

    BaseTokenRequest(Context context, String tokenEndpoint, String clientId, String sdkVersion) {
        this.context = context;
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.sdkVersion = sdkVersion;
        this.httpClient = new HttpClient();
    }

    protected void checkResponse(int status, JSONObject json) throws RefreshTokenException {
        if (status == 200) {
            // no error occurred.
            return;
        }
        else if (status < 400) {
            // An unexpected HTTP status was returned.
            Logger.error(TAG, "An unexpected HTTP status was returned.");
            throw new RefreshTokenException("system_error", "An unexpected HTTP status was returned.");
        }
        else {
            // Server returns error response.
            String error = json.optString("error", null);
            if (error != null) {
                String description = json.optString("error_description");
                String errorCode = json.optString("error_code");
                Logger.error(TAG, error + " / " + description + " / " + errorCode);
                throw new RefreshTokenException(error, description);
            }
            else {
                // Invalid Response Error.
                Logger.error(TAG, "Server response dose not have 'error' key.");
                throw new RefreshTokenException("system_error", "Server response dose not have 'error' key.");
            }
        }
    }

    protected RemoteConfigData fetchRemoteConfig(String clientId) {
        RemoteConfigurationClient client = new RemoteConfigurationClient(
                "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/remote-configuration", clientId);
        RemoteConfigData remoteConfig;

        try {
            client.fetchConfiguration();
            remoteConfig = client.getConfiguration();
        } catch (RemoteConfigurationException e) {
            Logger.verbose(TAG, "returned default config.");
            remoteConfig = new RemoteConfigData();
        }

        return remoteConfig;

    }

    public AccessToken getToken() {
        return token;
    }

    protected void requestToken(final HttpParameters httpParameters, final HttpHeaders httpHeaders) throws RefreshTokenException {

        // Fetches the configuration again on every call, before the timeout is set, so the retried
        // posts use the remote timeout.
        RemoteConfigData remoteConfig = fetchRemoteConfig(clientId);
        httpClient.setTimeout(remoteConfig.getTimeoutSetting());
        RetrySetting setting = remoteConfig.getRetrySetting();

        // Retry the request while the server keeps answering 500 or 503
        RetryExecutor httpExecutor = new RetryExecutor.Builder()
                .maxRetryCount(setting.getMaxRetryCount())
                .retryInterval(setting.getRetryInterval())
                .maxRetryInterval(setting.getMaxRetryInterval())
                .retryCondition(new RetryExecutor.RetryCondition() {
                    @Override
                    public boolean shouldRetry() {
                        // Reads the status left by the most recent post, so each attempt's result
                        // decides whether another follows.
                        return isServerError();
                    }
                })
                .build();

        try {
            httpExecutor.execute(new RetryExecutor.Task() {
                @Override
                public void call() throws IOException {
                    httpClient.requestPost(tokenEndpoint, httpParameters, httpHeaders);
                }
            });
        } catch (IOException e) {
            // An IOException that escapes the executor becomes network_error, the same as on the
            // subclasses' first post.
            throw new RefreshTokenException("network_error", "Network error has occurred.");
        }
    }

    protected boolean isServerError() {
        // Only 500 and 503 count. Other 5xx statuses, such as 502, are not retried and go straight
        // to checkResponse.
        return httpClient.getStatusCode() == 500 || httpClient.getStatusCode() == 503;
    }
}
