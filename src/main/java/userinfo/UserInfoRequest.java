package userinfo;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import app.helpers.Logger;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.core.oidc.UserInfoObject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One GET to the UserInfo endpoint, authorised with an access token as a bearer token.
 */
public class UserInfoRequest {

    private static final String TAG = "UserInfoRequest";

    private final Context context;
    private final String accessToken;
    private String endpoint;

    /**
     * @param accessToken the token to send; null means the current account's token, refreshed
     *                    first when it expires soon
     */
    public UserInfoRequest(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Fails with ApiClientException when no token is at hand, on network errors, on any status
     * other than 200 and on a body that is not UserInfo JSON. A failed token refresh is passed on
     * as RefreshTokenException.
     */
    public UserInfoObject execute() throws ApiClientException, RefreshTokenException {
        String token = accessToken;
        if (token == null) {
            token = YJLoginManager.getInstance().refreshCurrentAccessToken(context);
        }
        if (TextUtils.isEmpty(token)) {
            throw new ApiClientException("invalid_token", "No access token.");
        }

        Request request = new Request.Builder()
                .url(app.prefs.ServerUrl.rewrite(endpoint))
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.code() != 200) {
                Logger.error(TAG, "UserInfo request failed. status=" + response.code());
                throw new ApiClientException("api_error", "Unexpected HTTP status " + response.code() + ".");
            }
            ResponseBody body = response.body();
            UserInfoObject userInfo = body == null ? null : new Gson().fromJson(body.string(), UserInfoObject.class);
            if (userInfo == null) {
                throw new ApiClientException("system_error", "Response body is empty.");
            }
            return userInfo;
        } catch (IOException e) {
            Logger.error(TAG, "Network error has occurred.");
            throw new ApiClientException("network_error", "Network error has occurred.");
        } catch (JsonParseException e) {
            throw new ApiClientException("system_error", "Response body is not UserInfo JSON.");
        }
    }
}
