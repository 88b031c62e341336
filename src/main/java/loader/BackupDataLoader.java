package loader;

import android.content.Context;
import android.os.Bundle;

import app.backup.model.BackupItem;
import app.core.ComponentFactory;
import app.loader.AsyncLoader;
import app.util.Result;

import java.util.List;

/**
 * Loads the list of backed-up devices from the storage service in the background.
 * "key_backup_data_use_cache" lets the source answer from its cache; the restore screens pass
 * "key_backup_data_get_invalid" as false and get the source's list as it comes.
 */
public class BackupDataLoader extends AsyncLoader<Result<List<BackupItem>>> {

    private final boolean useCache;

    public BackupDataLoader(Context context, Bundle args) {
        super(context);
        useCache = args != null && args.getBoolean("key_backup_data_use_cache", false);
    }

    @Override
    public Result<List<BackupItem>> loadInBackground() {
        return ComponentFactory.createMediaInfoReader(getContext()).getItemList(useCache);
    }
}
