/*
 * Connects LoaderManager to a SloginCallback. It rebuilds a SloginLoader from the Bundle written
 * by SloginHelper.startLogin and turns the loader's result string into a success call or a failure
 * call.
 */
package sso;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

public class SloginLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
    private final Context context;
    private final SloginCallback listener;

    public SloginLoaderCallbacks(final Context context, final SloginCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Loader<String> onCreateLoader(final int id, final Bundle data) {
        // These keys must match the ones SloginHelper.startLogin writes. A missing string key
        // yields null, and a missing version yields 0, which selects the v2 endpoint in
        // SloginRequest.
        final String idToken = data.getString("idToken");
        final String snonce = data.getString("snonce");
        final String loginType = data.getString("loginType");
        final String redirectUri = data.getString("redirectUri");
        final String clientId = data.getString("clientId");
        final String sdk = data.getString("sdk");
        final SSOLoginTypeDetail detail = (SSOLoginTypeDetail)data.get("loginTypeDetail");
        final int version = data.getInt("version");

        return new SloginLoader(context, idToken, snonce, loginType, redirectUri, clientId, sdk, detail, version);
    }

    @Override
    public void onLoadFinished(final Loader<String> loader, final String errorCode) {
        // Only the exact string "success" counts as success; an error code or null is passed to
        // onFailure unchanged.
        if (errorCode != null && errorCode.equals("success")) {
            listener.onLoginSuccess();
        }
        else {
            listener.onFailure(errorCode);
        }
    }

    @Override
    public void onLoaderReset(final Loader<String> loader) {
    }
}
