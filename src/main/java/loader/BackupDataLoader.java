package loader;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import app.backup.model.BackupItem;
import app.core.ComponentFactory;
import app.util.Result;

import java.util.List;

/**
 * Loads the list of backed-up devices from the storage service in the background.
 * "key_backup_data_use_cache" lets the source answer from its cache; the restore screens pass
 * "key_backup_data_get_invalid" as false and get the source's list as it comes.
 */
public class BackupDataLoader extends AsyncTaskLoader<Result<List<BackupItem>>> {

    private final boolean useCache;

    private Result<List<BackupItem>> result;

    public BackupDataLoader(Context context, Bundle args) {
        super(context);
        useCache = args != null && args.getBoolean("key_backup_data_use_cache", false);
    }

    @Override
    public Result<List<BackupItem>> loadInBackground() {
        return ComponentFactory.createMediaInfoReader(getContext()).getItemList(useCache);
    }

    @Override
    public void deliverResult(Result<List<BackupItem>> data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A finished load is delivered again to a new observer; otherwise a load is started.
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
