/*
 * Wraps the static LoginSession calls in an instance bound to one Context, and adds a token
 * provider factory and a three-way login state.
 */
package app.backup.settings;

import android.content.Context;
import android.text.TextUtils;

import app.backup3.AccessTokenProvider;

import app.login4.LoginSession;

import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;

public class LoginManager {
    private final Context context;

    public LoginManager(Context context) {
        this.context = context;
    }

    private String getStoredToken() {
        return LoginSession.getIdToken(context);
    }

    public boolean isLoggedIn() {
        return LoginSession.isLoggedIn(context);
    }

    public AccessTokenProvider getTokenProvider() {
       return new AccessTokenProvider(context);
    }

    @Deprecated
    public LoginState getLoginState() {
        // VALID when a session is live; otherwise a stored non-empty id token means EXPIRED, and a
        // null or empty one means NOT_LOGIN.
        if (isLoggedIn()) {
            return LoginState.VALID;
        } else {
            if (!TextUtils.isEmpty(getStoredToken())) {
                return LoginState.EXPIRED;
            }
            return LoginState.NOT_LOGIN;
        }
    }

    public String getAccessToken() {
        return LoginSession.getAccessToken(context);
    }

    /**
     * Can throw YConnectException, which getAccessToken does not declare.
     */
    public String getFreshAccessToken() throws YConnectException {
        return LoginSession.getFreshAccessToken(context);
    }

    public void refreshToken() throws YConnectException {
        LoginSession.refreshToken(context);
    }

    @Deprecated
    public enum LoginState {
        NOT_LOGIN,
        EXPIRED,
        VALID
    }
}
