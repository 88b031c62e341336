/*
 * Connects a LoaderManager to the token migration. It builds a TokenUpdateLoader from the
 * "updateList" string list in the loader arguments and passes the finished Boolean straight to a
 * TokenUpdateListener.
 */
package app.token;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;

import java.util.ArrayList;

public class TokenUpdateLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

    private Context context;
    private TokenUpdateListener listener;

    public TokenUpdateLoaderCallbacks(Context context, TokenUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // args must be non-null and should carry the list under "updateList"; a missing key passes
        // a null list to the loader.
        ArrayList<String> targetList = args.getStringArrayList("updateList");
        return new TokenUpdateLoader(context, targetList);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        listener.onTokensUpdated(success);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }
}
