/*
 * Completes a login that returns to the app through an intent data URI. onCreate parses the
 * authorization result from that URI, using the custom URI scheme and the stored access token, and
 * passes it to a LoginController with prompt "none". When the controller reports success without a
 * URL, saveCookieAndLogin takes the stored ID token and the app id and runs SloginHelper. Only a
 * successful slogin ends with finishLogin(true, true); every other path ends with
 * finishLogin(true, false).
 */
package jp.co.weltalin.yconnect.sso.chrome;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import app.login.LoginController;
import app.login2.LoginFragment;
import app.security.TokenStore;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SsoBaseActivity;
import jp.co.weltalin.yconnect.sso.YJLoginException;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

import sso.SloginCallback;
import sso.SloginHelper;

public class ChromeZeroTapLoginActivity extends SsoBaseActivity {
    private static final String TAG6 = "ChromeZeroTapLoginActivity";

    private void saveCookieAndLogin() {
        final SecureAccountStore store = SecureAccountStore.getInstance();
        String token = store.getIdTokenString(getApplicationContext());
        String clientId = YJLoginManager.getInstance().getAppId();
        // Slogin needs both values, so an empty ID token or app id ends the login as not logged in
        // without starting it.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(clientId)) {
            finishLogin(true, false);
            return;
        }
        SloginHelper sloginHelper = new SloginHelper();
        sloginHelper.setListener(new SloginCallback() {
            @Override
            public void onLoginSuccess() {
                finishLogin(true, true);
            }

            @Override
            public void onFailure(String error) {
                Logger.warn(TAG6, "failed to save cookie. error=" + error);

                // When the cookie cannot be saved, the stored account storage and login yid for
                // the current user are both removed before finishing as not logged in.
                Context context = getApplicationContext();
                String yid = store.getLoginYid(getApplicationContext());
                if (yid != null) {
                    store.deleteAccountStorage(context, yid);
                    store.deleteLoginYid(context, yid);
                }
                finishLogin(true, false);
            }
        });
        // The result arrives later through the listener above.
        sloginHelper.startLogin(this, token, clientId, getLoginTypeDetail());
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.CHROME_ZERO_TAP_LOGIN;
    }

    @Override
    public void onError(YJLoginException e) {
        finishLogin(true, false);
    }

    @Override
    public void onSuccessWithoutUrl() {
        saveCookieAndLogin();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // ULT logging is disabled before the base onCreate runs.
        super.disableUlt();
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG6, "onCreate ChromeZeroTapLoginActivity");

        String uriString = getIntent().getDataString();
        if (uriString == null) {
            Logger.info(TAG6, "URI is null");
            finishLogin(true, false);
            return;
        }
        Uri uri = Uri.parse(getIntent().getDataString());

        String sessionKey = TokenStore.getAccessToken();

        try {
            AuthorizationResult result = LoginFragment.parseAuthorizationResult(uri, YJLoginManager.getInstance().getCustomUriScheme(), sessionKey);

            // The "none" prompt asks for no user interaction; the controller reports back through
            // this activity's onError and onSuccessWithoutUrl.
            LoginController authHelper = new LoginController(this, this, "none", getLoginTypeDetail());
            authHelper.onAuthorizationSuccess(result);

        } catch (AuthorizationException e) {
            Logger.info(TAG6, e.getMessage());
            finishLogin(true, false);
        }
    }
}
