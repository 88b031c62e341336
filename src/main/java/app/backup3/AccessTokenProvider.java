/*
 * Supplies ApiClient with an access token by refreshing the login each time one is requested.
 */
package app.backup3;

import android.content.Context;

import app.api.ApiClient;
import app.backup.settings.LoginManager;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;

public class AccessTokenProvider implements ApiClient.TokenProvider {
    private Context context;

    public AccessTokenProvider(Context context) {
        this.context = context;
    }

    /**
     * Failures become PSApiClientException: code 10 when a re-login is required, 11 for other
     * login errors, 12 for anything else; exceptions thrown inside the first catch are not caught
     * by the second.
     */
    @Override
    public String getToken() throws PSApiClientException {
        try {
            LoginManager loginManager = new LoginManager(context);
            loginManager.refreshToken();
            return loginManager.getAccessToken();
        } catch (YConnectException e) {
            if (e.isReLoginRequired()) {
                throw new PSApiClientException(10, e);
            } else {
                throw new PSApiClientException(11, e);
            }
        } catch (Exception e2) {
            throw new PSApiClientException(12, e2);
        }
    }
}
