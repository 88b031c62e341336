/*
 * Starts a single-sign-on login from an ID token and passes the outcome to a registered
 * SloginCallback. startLogin packs the request into a Bundle and hands it to a LoaderManager
 * loader. The loader's callbacks call back into this helper's onFailure or onLoginSuccess, which
 * forward to the listener once and then drop it. setListener therefore has to be called before
 * startLogin.
 */
package sso;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.helpers.Logger;

import dialog.ErrorDialog;
import dialog.ErrorDialogListener;

import token.TokenInfo;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

public class SloginHelper implements SloginCallback {
    private static final String TAG = "b";

    private Context context;
    private SloginCallback listener;

    public void startLogin(final FragmentActivity activity, final String idToken, final String snonce, final SSOLoginTypeDetail detail) {
        // The application context is stored first because onFailure, which the token-parse failure
        // below can reach before any loader starts, uses it to build the error dialog.
        context = activity.getApplicationContext();

        final YJLoginManager loginManager = YJLoginManager.getInstance();

        final Bundle data = new Bundle();
        data.putString("idToken", idToken);
        data.putString("snonce", snonce);
        data.putString("loginType", "suggest");
        data.putString("redirectUri", loginManager.getCustomUriScheme());
        data.putString("clientId", loginManager.getClientId());
        data.putString("sdk", YJLoginManager.getVersion());
        data.putSerializable("loginTypeDetail", detail);

        // If the token cannot be parsed, the failure is reported and no login is started.
        try {
            data.putInt("version", new TokenInfo(idToken).getVersion());
        } catch (IdTokenException e) {
            onFailure(null);
            return;
        }

        // Loader id 1 is used for every login. The Bundle keys written above must match the ones
        // read in SloginLoaderCallbacks.onCreateLoader.
        LoaderManager.getInstance(activity).initLoader(1, data, new SloginLoaderCallbacks(activity, this));
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(final SloginCallback loginCallback) {
        listener = loginCallback;
    }

    @Override
    public void onFailure(final String errorCode) {
        Logger.info(TAG, "Slogin failed. errorCode:" + errorCode);

        // Error codes below 11000 are shown to the user before the listener is notified
        if (errorCode != null && Integer.parseInt(errorCode) < 11000) {
            // The listener is notified only when the dialog's action fires; in both branches it
            // receives null, not the code.
            new ErrorDialog(context).show(new ErrorDialogListener() {
                @Override
                public void onAction() {
                    if (listener != null) {
                        listener.onFailure(null);
                        clearListener();
                    }
                }
            });
        }
        else if (listener != null) {
            listener.onFailure(null);
            clearListener();
        }
    }

    @Override
    public void onLoginSuccess() {
        if (listener != null) {
            listener.onLoginSuccess();
        }

        clearListener();
    }
}
