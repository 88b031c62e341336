/*
 * Loader whose background load runs the token migration for the ids given at construction and
 * yields its Boolean result, where false means at least one id failed.
 */
package app.token;

import android.content.Context;

import app.helpers.Logger;
import app.loader.AsyncLoader;

import java.util.List;

public class TokenUpdateLoader extends AsyncLoader<Boolean> {

    private static final String TAG = "a";
    private Context context;
    private List<String> updateList;

    public TokenUpdateLoader(Context context, List<String> updateList) {
        super(context);
        this.context = context;
        this.updateList = updateList;
    }

    @Override
    protected void onReset() {
        // A reset cancels any load still in progress.
        cancelLoad();
    }

    @Override
    public Boolean loadInBackground() {
        Logger.info(TAG, "Update to V2 token.");
        return TokenMigrator.updateTokens(context, updateList);
    }
}
