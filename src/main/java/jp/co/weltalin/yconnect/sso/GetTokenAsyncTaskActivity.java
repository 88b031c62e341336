/*
 * Synchronizes shared login state without user interaction. In onPostCreate it deletes the account
 * storage and login ID for the current login, checks carrier availability, and then starts a
 * LoginController login with "none". Errors and successes both end with finishLogin(true, false).
 */
package jp.co.weltalin.yconnect.sso;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import app.login.LoginController;

import jp.co.weltalin.yconnect.YJLoginManager;

public class GetTokenAsyncTaskActivity extends SsoBaseActivity {

    private static final String TAG = "GetTokenAsyncTaskActivity";

    /***
     * 共有のアクセストークンをクリア
     */
    private void clearSharedTokens() {
        SecureAccountStore accountManager = SecureAccountStore.getInstance();
        Context context = getApplicationContext();

        // If no login ID is stored, nothing is deleted; otherwise the account storage is removed
        // before the ID itself.
        String loginYid = accountManager.getLoginYid(context);
        if (!TextUtils.isEmpty(loginYid)) {
            accountManager.deleteAccountStorage(context, loginYid);
            accountManager.deleteLoginYid(context, loginYid);
        }

    }

    @Override
    public void onError(YJLoginException ex) {
        finishLogin(true, false);
    }

    @Override
    public void onSuccessWithoutUrl() {
        finishLogin(true, false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // このクラスが呼び出された時点（ログインリクエストされた時点）の情報でトークンを取得する
        clearSharedTokens();

        // Tokens are cleared before this check, so when the carrier is unavailable the old tokens
        // are still gone when finishLogin runs.
        if(!YJLoginManager.isCarrierAvailable(this)){
            Logger.info(TAG, "not have NCookie." );
            finishLogin(true, false);
            return;
        }

        new LoginController(this, this, "none", getLoginTypeDetail()).startLogin();
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.YCONNECT_LOGIN;
    }

    @Override
    protected String getLoadingText() {
        return "Yahoo! JAPAN ID\nログイン情報の同期中";
    }
}
