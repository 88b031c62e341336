/*
 * Deletes a set of remote objects one at a time, clears their cache rows, and returns those that
 * were not deleted.
 */
package app.backup3;

import android.content.Context;

import app.backup.BackupManager;
import app.backup.space.CloudStorageHolder;
import app.cache.db.CacheFileDao;
import app.core.ComponentFactory;
import app.database.BackupCacheDatabase;
import app.exception.ErrorCodeResolver;
import app.reset.AppResetter;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public class UploadFilter {
    private final Context context;

    public UploadFilter(Context context) {
        this.context = context;
    }

    /**
     * targets maps each remote object's unique id to its name. Returns a copy of targets minus the
     * entries whose remote object was deleted; the input map is not modified.
     */
    public HashMap<String, String> filterRemaining(HashMap<String, String> targets) {
        String uniqId;
        // Copied first, so successful deletions can be removed from the result while the untouched
        // input is iterated.
        HashMap<String, String> remaining = new HashMap<>();
        for (Map.Entry<String, String> entry : targets.entrySet()) {
            remaining.put(entry.getKey(), entry.getValue());
        }
        BackupCacheDatabase databaseInstance = BackupCacheDatabase.getInstance();
        CacheFileDao cacheFileDao = new CacheFileDao(databaseInstance);
        Context ctx = this.context;
        CloudStorageHolder storage = ComponentFactory.createAuthorizedClient(ctx, ComponentFactory.createTokenProvider(ctx));
        for (Map.Entry<String, String> entry : targets.entrySet()) {
            try {
                // Cache rows and the result entry are removed only after the remote delete
                // succeeds.
                storage.deleteObject(entry.getKey());
                cacheFileDao.deleteByParentId(entry.getKey());
                remaining.remove(entry.getKey());
                // The device folder id is read again after each successful delete; if it matches
                // the deleted key, the app is fully reset through AppResetter.
                uniqId = BackupManager.getDeviceFolderId(this.context);
                if (uniqId != null && uniqId.equals(entry.getKey())) {
                    AppResetter.reset(this.context);
                }
            } catch (BoxObjectException e) {
                // API client failures stop the remaining deletions
                if (ErrorCodeResolver.hasCause(e, PSApiClientException.class)) {
                    // Stopping leaves every key not yet tried in the result; any other
                    // BoxObjectException keeps only the failing entry, and the loop goes on.
                    break;
                }
            }
        }
        return remaining;
    }
}
