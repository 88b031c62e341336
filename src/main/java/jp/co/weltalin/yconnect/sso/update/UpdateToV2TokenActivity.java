/*
 * Migrates the stored login tokens of the logged-in Yids in a background loader and reports back
 * when it is done. onCreate selects the updatable ids through TokenMigrator and starts loader 0
 * with TokenUpdateLoaderCallbacks, passing this activity as its TokenUpdateListener.
 * onTokensUpdated then tears the loader down and records the result. It ends the session by
 * notifying the SessionHandler and calling finishLogin.
 */
package jp.co.weltalin.yconnect.sso.update;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import app.login.SessionHandler;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.YJLoginException;
import jp.co.weltalin.yconnect.sso.SsoBaseActivity;

import app.token.TokenUpdateLoaderCallbacks;
import app.token.TokenMigrator;
import app.token.TokenUpdateListener;

import app.helpers.Logger;

import app.account.SecureAccountStore;

/**
 * Tokenを入れ替えるActivity
 */
public class UpdateToV2TokenActivity extends SsoBaseActivity implements TokenUpdateListener {
    private static final String TAG9 = UpdateToV2TokenActivity.class.getSimpleName();

    private SecureAccountStore accountStore;

    @Override
    public void onSuccessWithoutUrl() {
        //ignore
    }

    /**
     * エラーが発生
     * @param loginException
     */
    @Override
    public void onError(YJLoginException loginException){
    }

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.UPDATE_ZERO_TAP_LOGIN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG9, "Update to V2 token.");
        this.accountStore = SecureAccountStore.getInstance();

        final List<String> yidList = accountStore.getLoginYidList(this.getApplicationContext());
        final Bundle args = new Bundle();
        // putStringArrayList needs an ArrayList, so the list from getUpdatableIds is cast. The ids
        // reach the loader under the key "updateList".
        args.putStringArrayList("updateList", (ArrayList<String>) TokenMigrator.getUpdatableIds(this.getApplicationContext(), yidList));
        final TokenUpdateLoaderCallbacks tokenUpdateLoaderCallback = new TokenUpdateLoaderCallbacks(UpdateToV2TokenActivity.this, this);

        // Loader id 0 is the same id that onTokensUpdated destroys when the update reports back.
        LoaderManager.getInstance(this).initLoader(0, args, tokenUpdateLoaderCallback);
    }


    @Override
    public void onTokensUpdated(Boolean isFinishedUpdate) {
        Logger.verbose(TAG9, "onFinishedUpdateToV2Token.");

        LoaderManager.getInstance(this).destroyLoader(0);

        // Login data is shared and encryption is flagged only when the update finished. On false
        // the stored state is left as it is, but the session is still closed below.
        if (isFinishedUpdate) {
            TokenMigrator.shareLoginData(this.getApplicationContext());
            this.accountStore.setEncryptionEnabled(getApplicationContext(), isFinishedUpdate);
        }

        finishUpdateSession();
    }

    private void finishUpdateSession() {
        SessionHandler handler = YJLoginManager.getInstance().getNotification();
        if (handler != null) {
            handler.onTokenUpdateFinished();
        }
        this.finishLogin(false, false);
    }

}
