/*
 * Attempts a non-interactive login through Chrome Custom Tabs, starting from onPostCreate. It
 * checks the network first, then whether custom tabs can be used, then warms up a tab with the
 * "none" authorization URL. If the warm-up succeeds, or fails on API level 26 or higher, it
 * launches that URL and finishes. Every other path, including errors reported back, ends with
 * finishLogin and true as the first argument.
 */
package jp.co.weltalin.yconnect.sso;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.customtabs2.ChromeCustomTabs;
import app.customtabs2.WarmUpListener;
import app.helpers.Logger;
import app.login2.LoginUrlBuilder;
import app.security.CookieHelper;
import util.ConnectivityUtil;

public class ChromeZeroTapLoginActivity
        extends SsoBaseActivity {

    private static final String TAG = "ChromeZeroTapLoginActivity";

    /**
     * ChromeCustomTabsを使ってZeroTapログイン
     */
    private void startChromeZeroTapLogin() {
        // After the tab is launched, finishLogin is called with both flags false, whereas each
        // failure path passes true first.
        hideLoading();
        // 非対話的ZeroTapログイン開始
        Uri authorizationUrl = LoginUrlBuilder.buildAuthorizationUri("none", SSOLoginTypeDetail.CHROME_ZERO_TAP_LOGIN);
        // Activity内でChromeCustomTabs起動を試す
        ChromeCustomTabs.getInstance().launchUrl(this, ChromeCustomTabs.findChromePackage(getApplicationContext()), authorizationUrl);
        finishLogin(false, false);
    }

    private boolean isZeroTapWarmedUp() {
        // A warm-up is tried only when custom tabs are usable in the application context.
        return ChromeCustomTabs.canUseCustomTabs(getApplicationContext());
    }

    @Override
    public void onError(YJLoginException ex) {
        // Cookieが残っている状態でログインエラーが発生したらクリアする
        if (CookieHelper.hasLoginCookie(getApplicationContext())) {
            CookieHelper.clearServiceCookies(getApplicationContext());
        }
        finishLogin(true, false);
    }

    @Override
    public void onSuccessWithoutUrl() {
        finishLogin(true, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!ConnectivityUtil.isNetworkAvailable(getApplicationContext())) {
            // ネットワーク接続エラー
            Logger.info(TAG, "Failed to ChromeZeroTapLogin. Not connecting to network.");
            finishLogin(true, false);
            return;
        }

        // ChromeCustomTabsによるZeroTapLoginができる場合、本アプリ（SDK）から起動する
        if (isZeroTapWarmedUp()) {
            Uri authorizationUrl = LoginUrlBuilder.buildAuthorizationUri("none", SSOLoginTypeDetail.CHROME_ZERO_TAP_LOGIN);
            ChromeCustomTabs.getInstance().warmUp(this, authorizationUrl, new WarmUpListener() {
                @Override
                public void onWarmUpSucceeded() {
                    // Activity遷移
                    Logger.verbose(TAG, "Succeed to WarmUp ChromeZerotap.");
                    startChromeZeroTapLogin();
                }

                @Override
                public void onWarmUpFailed() {
                    // Activity遷移
                    Logger.info(TAG, "Failed to WarmUp ChromeZerotap.");
                    // Without a successful warm-up, the launch is still tried on API 26 and above,
                    // while older versions stop with finishLogin(true, false).
                    if (Build.VERSION.SDK_INT >= 26) {
                        // ChromeCustomTabsによるZerotapログインをブラウザに任せる
                        startChromeZeroTapLogin();
                    } else {
                        finishLogin(true, false);
                    }
                }
            });
        } else {
            // failed to ChromeZeroTapLogin
            Logger.verbose(TAG, "Failed to ChromeZeroTapLogin. sharedIdToken is nothing and ChromeCustomTabs can not launch.");
            finishLogin(true, false);
        }
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        // Reports ZERO_TAP_LOGIN as the login type, while both authorization URLs above are built
        // with CHROME_ZERO_TAP_LOGIN.
        return SSOLoginTypeDetail.ZERO_TAP_LOGIN;
    }
}
