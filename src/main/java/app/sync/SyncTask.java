/*
 * Applies a newly fetched user state to the stored configuration. It derives a sid from the state
 * and the account guid and compares it with the stored sid. When a previously stored sid changes,
 * it wipes local backup, restore and cache data, then writes the new guid, sid and service-user
 * flag. The initialized flag stays false for the whole update and is set again at the end.
 */
package app.sync;

import app.repository.AccountRepository;
import app.backup.BackupNotifier;
import app.backup.BackupStatusPreferences;
import app.backup.space.CloudStorageHolder;
import app.backup2.GlobalConfig;
import app.boxinfo.CachingBoxInfoSource;
import app.cache.db.CacheFileDao;
import app.database.BackupCacheDatabase;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.media.index.DelegatingMediaRepository;
import app.model2.BoxUserState;
import app.restore3.RestoreStatusConfig;
import box.cache.CacheItem;
import box.cache.ForwardingCacheStore;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;

public class SyncTask extends UseCase<BoxUserState, Void> {
    GlobalConfig prefs;
    private BackupStatusPreferences backupController;
    private RestoreStatusConfig mediaScanner;
    private BackupNotifier mediaSession;
    private BoxMediaFileDaoDelegate mediaFileCache;
    private ForwardingCacheStore imageResizer;
    private CachingBoxInfoSource thumbnailCache;
    private DelegatingMediaRepository fileStore;
    private AccountRepository accountProvider;

    public SyncTask(UseCaseRunner useCaseRunner, GlobalConfig prefs, BackupStatusPreferences backupController, RestoreStatusConfig mediaScanner, BackupNotifier mediaSession, BoxMediaFileDaoDelegate mediaFileCache, ForwardingCacheStore imageResizer, CachingBoxInfoSource thumbnailCache, DelegatingMediaRepository fileStore, AccountRepository accountProvider) {
        super(useCaseRunner);
        this.prefs = prefs;
        this.backupController = backupController;
        this.mediaScanner = mediaScanner;
        this.mediaSession = mediaSession;
        this.mediaFileCache = mediaFileCache;
        this.imageResizer = imageResizer;
        this.thumbnailCache = thumbnailCache;
        this.fileStore = fileStore;
        this.accountProvider = accountProvider;
    }

    /**
     * Runs before the new guid and sid are written, so resetting preferences here does not erase
     * them.
     */
    private void clearLocalData() {
        prefs.resetPreferences();
        CacheFileDao cacheDao = new CacheFileDao(BackupCacheDatabase.getInstance());
        cacheDao.resetTable();
        backupController.clearUploadState();
        mediaScanner.clear();
        fileStore.refreshDatabases();
        mediaFileCache.clear();
        mediaSession.stopService();
        imageResizer.isEmpty(CacheItem.ORIGINAL, CacheItem.RECT1280, CacheItem.SCREEN);
        thumbnailCache.invalidateAccountInfo();
    }

    private void finishSync() {
        CloudStorageHolder.clearInstance();
    }

    @Override
    protected void compute(Callback<Void> callback, BoxUserState param) {
        prefs.setInitialized(false);
        String prevSid = prefs.getSid();
        String guid = accountProvider.getGuid();
        // Non-service users get a null sid.
        String sid = param.isServiceUser() ? param.boxKeyFor(guid) : null;

        boolean resetTable = false;
        // Only a change from a stored sid triggers the wipe. A first sync with no stored sid does
        // not, while a stored sid followed by a null one does, since equals(null) is false.
        if (prevSid != null && !prevSid.equals(sid)) {
            clearLocalData();
            resetTable = true;
        }

        prefs.setGuid(guid);
        prefs.setSid(sid);
        prefs.setBoxUser(param.isServiceUser());

        // The restore-vcf confirmation is turned on again after a first sync and after any wipe.
        if (prevSid == null || resetTable) {
            prefs.setConfirmRestoreVcf(true);
        }

        // Login-expired state is cleared only when a sid was already stored.
        if (prevSid != null) {
            backupController.setLoginExpired(false);
        }
        prefs.setInitialized(true);

        // The broadcast is sent only after a wipe, once the new values and the initialized flag
        // are stored.
        if (resetTable) {
            mediaSession.sendBroadcast();
        }
        // The cloud storage instance is cleared on every run, whether or not data was wiped.
        finishSync();
        callback.onResult(null);
    }
}
