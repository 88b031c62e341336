/*
 * Serves account and member info from three tiers: an in-memory field, the persistent
 * BoxInfoCache, and then the remote BoxInfoSource. Results fetched from the remote are written
 * back to both of the other tiers. Invalidation sets a dirty flag that skips the first two tiers
 * and also clears the cache's flag, so a new instance after a restart refetches too. Every other
 * operation goes straight to the remote.
 */
package app.boxinfo;

import app.backup.model.BackupItem;
import app.util.Preconditions;
import app.util.Result;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;

import app.result.BoxResult;

import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * {@link BoxInfoSource} をデコレートし、取得結果をメモリと {@link BoxInfoCache} に保持する実装。
 * 初回取得時にリモートからデータを取得してキャッシュし、
 * 2 回目以降はキャッシュから返す。{@link #invalidateMemberInfo()} / {@link #invalidateAccountInfo()} で
 * 特定の情報のみ再取得を促すことができる。
 */
public class CachingBoxInfoSource implements BoxInfoSource {

    private final BoxInfoSource remote;
    private final BoxInfoCache cache;

    /**
     * Stays true from invalidation until a remote fetch succeeds.
     */
    private boolean memberDirty = false;
    private boolean accountDirty = false;
    private BoxUserState cachedAccountInfo;
    private BoxMemberInfo cachedMemberInfo;

    private static CachingBoxInfoSource instance;

    private CachingBoxInfoSource(BoxInfoSource remote, BoxInfoCache cache) {
        this.remote = Preconditions.checkNotNull(remote);
        this.cache = Preconditions.checkNotNull(cache);
    }

    /** CachingBoxInfoSource のシングルトンインスタンスを返す。初回呼び出し時に生成される。 */
    public static CachingBoxInfoSource getInstance(BoxInfoSource remote, BoxInfoCache cache) {
        if (instance == null) {
            // Later calls return this instance and ignore their arguments.
            instance = new CachingBoxInfoSource(remote, cache);
        }
        return instance;
    }

    @Override public void invalidateMemberInfo() {
        memberDirty = true;
        // The persistent flag is cleared as well, because the memory flag is lost when the process
        // ends.
        cache.invalidateMemberInfo();
    }

    @Override
    public BoxResult<Integer> createItem(String filename, String mimeType) {
        return remote.createItem(filename, mimeType);
    }

    @Override
    public void registerUser() throws BoxInfoException {
        remote.registerUser();
    }

    @Override
    public HashMap<String, String> convertParams(HashMap<String, String> params) {
        return remote.convertParams(params);
    }

    @Override
    public BoxUserState getAccountInfo() throws BoxInfoException {
        if (cachedAccountInfo != null && !accountDirty) {
            return cachedAccountInfo;
        } else if (cache.isCached() && !accountDirty) {
            // A value from the persistent cache is not copied into cachedAccountInfo, so each call
            // rereads the preferences until a remote fetch fills the field.
            return cache.getAccountInfo();
        }
        // If the remote call throws, the dirty flag and the old field keep their values, so the
        // next call tries the remote again.
        cachedAccountInfo = remote.getAccountInfo();
        cache.saveAccountInfo(cachedAccountInfo);
        accountDirty = false;
        return cachedAccountInfo;
    }

    @Override public BoxMemberInfo getMemberInfo() throws BoxInfoException {
        if (cachedMemberInfo != null && !memberDirty) {
            return cachedMemberInfo;
        } else if (cache.isMemberInfoCached() && !memberDirty) {
            // Same rule as for account info: cached member values are reread on each call until a
            // remote fetch fills cachedMemberInfo.
            return cache.getMemberInfo();
        }
        cachedMemberInfo = remote.getMemberInfo();
        cache.saveMemberInfo(cachedMemberInfo);
        memberDirty = false;
        return cachedMemberInfo;
    }

    @Override
    public void invalidateAccountInfo() {
        accountDirty = true;
        cache.invalidateAccountInfo();
    }

    @Override
    public Result<List<BackupItem>> getItemList(boolean useCache) {
        return remote.getItemList(useCache);
    }
}
