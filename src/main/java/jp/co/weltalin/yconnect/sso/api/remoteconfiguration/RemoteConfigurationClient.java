/*
 * Fetches remote configuration with a GET request that sends client_id, sdk_version and
 * os=Android. It parses the body into RemoteConfigData together with a cache duration.
 * fetchConfiguration must succeed before getConfiguration returns anything other than null.
 * Because configuration is assigned only after a successful parse, a failed fetch leaves the
 * previous result in place.
 */
package jp.co.weltalin.yconnect.sso.api.remoteconfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;

import org.json.JSONException;

import app.helpers.Logger;

public class RemoteConfigurationClient {

    private static final String TAG = "b";

    private String url;
    private String clientId;

    private HttpClient httpClient;
    private RemoteConfigData configuration;

    public RemoteConfigurationClient(final String url, final String clientId) {
        this.url = url;
        this.clientId = clientId;
        this.httpClient = new HttpClient();
    }

    public void fetchConfiguration() throws RemoteConfigurationException {
        // クライアントID
        HttpParameters httpParameters = new HttpParameters();
        httpParameters.put("client_id", clientId);
        httpParameters.put("sdk_version", YJLoginManager.getVersion());
        httpParameters.put("os", "Android");
        HttpHeaders httpHeaders = new HttpHeaders();
        try {
            httpClient.requestGet(url, httpParameters, httpHeaders);
        } catch (IOException ex) {
            Logger.error(TAG, "network error has occurred.");
            // Network failures use the code "network_error". Both a non-200 status and bad JSON
            // use "remote_configuration_error".
            throw new RemoteConfigurationException("network_error", "network error has occurred");
        }

        int statusCode = httpClient.getStatusCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            Logger.error(TAG, "An unexpected error has occurred.");
            throw new RemoteConfigurationException("remote_configuration_error", "An unexpected error has occurred");
        }
        Integer ttl = httpClient.getResponseHeaders().getMaxAge();
        // max-age is in seconds; convert to milliseconds
        int cacheDuration;
        // Without a max-age, the cache lasts 900000 ms, which is 15 minutes. A max-age of 300
        // gives 300 × 1000 = 300000 ms.
        if (ttl == null) {
            cacheDuration = 900000;
        } else {
            cacheDuration = ttl * 1000;
        }
        String response = httpClient.getResponseBody();
        try {
            configuration = new RemoteConfigData(response, cacheDuration);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parse error has occurred.");
            throw new RemoteConfigurationException("remote_configuration_error", "An unexpected error has occurred");
        }
    }

    public RemoteConfigData getConfiguration() {
        return this.configuration;
    }

}
