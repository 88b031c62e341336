/*
 * Tries a login with no user input. After a network check, it asks for shared data; a shared token
 * starts slogin through SloginHelper, whose success then starts a silent LoginController login.
 * Without a shared token, it opens the authorization URI in a Chrome Custom Tab when that is
 * enabled and supported, warming it up first. Otherwise it ends the flow. Every failure path calls
 * finishLogin(true, false), which sends the completion report without a toast.
 */
package jp.co.weltalin.yconnect.sso;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.login2.LoginUrlBuilder;

import app.security.CookieHelper;

import app.customtabs2.ChromeCustomTabs;

import app.customtabs2.WarmUpListener;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sdk.SharedData;

import app.helpers.Logger;

import app.login.LoginController;

import sharedata.SharedDataCallback;

import sharedata.SharedDataFetcher;

import sso.SloginCallback;

import sso.SloginHelper;

import util.ConnectivityUtil;

/**
 * ZeroTapLogin実行用アクティビティ
 */
public class ZeroTapLoginActivity extends SsoBaseActivity implements SloginCallback {

    private static final String TAG = ZeroTapLoginActivity.class.getSimpleName();

    /**
     * Calls finishLogin(false, false): no completion report and no toast, because the browser tab
     * continues the flow after this activity finishes.
     */
    private void launchChromeZeroTap() {
        hideLoading();
        Uri uri = LoginUrlBuilder.buildAuthorizationUri("none", SSOLoginTypeDetail.CHROME_ZERO_TAP_LOGIN);
        ChromeCustomTabs.getInstance().launchUrl(this,
                ChromeCustomTabs.findChromePackage(getApplicationContext()), uri);
        finishLogin(false, false);
    }

    private boolean isChromeZeroTapAvailable() {
        // Requires both the manager's Chrome zero-tap flag and Custom Tabs support on the device.
        return YJLoginManager.getInstance().getEnableChromeZeroTapLogin() && ChromeCustomTabs.canUseCustomTabs(getApplicationContext());
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.ZERO_TAP_LOGIN;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no network, it reports completion and finishes without trying either path.
        if (!ConnectivityUtil.isNetworkAvailable(getApplicationContext())) {
            Logger.info(TAG, "Failed to ZeroTapLogin. Not connecting to network.");
            finishLogin(true, false);
            return;
        }

        SharedDataFetcher shareImpl = new SharedDataFetcher(getApplicationContext());
        shareImpl.requestSharedData(new SharedDataCallback() {
            @Override
            public void onSharedDataReceived(SharedData data) {

                // refresh_token を YJLoginManager に反映します。
                if (data != null && !TextUtils.isEmpty(data.getRefreshToken())) {
                    YJLoginManager.getInstance().setAppId(data.getRefreshToken());
                }

                // 共有トークンがあれば slogin を実行
                if (data != null && !TextUtils.isEmpty(data.getToken())) {
                    SloginHelper sloginHelper = new SloginHelper();
                    sloginHelper.setListener(ZeroTapLoginActivity.this);
                    sloginHelper.startLogin(ZeroTapLoginActivity.this, data.getToken(),
                            data.getRefreshToken(), getLoginTypeDetail());
                } else if (isChromeZeroTapAvailable()) {
                    Uri uri = LoginUrlBuilder.buildAuthorizationUri("none", SSOLoginTypeDetail.CHROME_ZERO_TAP_LOGIN);
                    ChromeCustomTabs.getInstance().warmUp(ZeroTapLoginActivity.this, uri, new WarmUpListener() {

                        @Override
                        public void onWarmUpSucceeded() {
                            Logger.verbose(TAG, "Succeed to WarmUp ChromeZerotap.");
                            launchChromeZeroTap();
                        }

                        @Override
                        public void onWarmUpFailed() {
                            Logger.info(TAG, "Failed to WarmUp ChromeZerotap.");
                            // On API 26 and above, the tab is launched even without a successful
                            // warm-up; older versions end the login instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                launchChromeZeroTap();
                            } else {
                                finishLogin(true, false);
                            }
                        }
                    });
                } else {
                    Logger.verbose(TAG, "0tap fail. sharedIdToken is nothing and ChromeCustomTabs can not launch.");
                    finishLogin(true, false);
                }
            }
        }, 0x2);
    }

    /**
     * Once slogin has set the session cookies, the silent login ("none") fetches the tokens; the
     * activity finishes when that login ends.
     */
    @Override
    public void onLoginSuccess() {
        LoginController loginHandler = new LoginController(this, this, "none", getLoginTypeDetail());
        loginHandler.startLogin();
    }

    @Override
    public void onFailure(final String s) {
        finishLogin(true, false);
    }

    @Override
    public void onSuccessWithoutUrl() {
        // Login ended without a redirect URL, so the completion report is sent and the login toast
        // is shown.
        finishLogin(true, true);
    }

    @Override
    public void onError(final YJLoginException error) {
        // Service cookies are cleared only when a login cookie exists, then completion is reported
        // without a toast.
        if (CookieHelper.hasLoginCookie(getApplicationContext())) {
            CookieHelper.clearServiceCookies(getApplicationContext());
        }
        finishLogin(true, false);
    }
}
