package app.box;

import app.executor.UseCase;
import app.executor.UseCaseRunner;

import box.cache.CacheItem;
import box.cache.CacheStore;

/**
 * Reports how many bytes the local file cache takes, summed over every cache kind. The value is
 * not used.
 */
public class CacheSyncUseCase extends UseCase<Boolean, Long> {

    private final CacheStore cacheStore;

    public CacheSyncUseCase(UseCaseRunner useCaseRunner, CacheStore cacheStore) {
        super(useCaseRunner);
        this.cacheStore = cacheStore;
    }

    @Override
    protected void compute(Callback<Long> callback, Boolean value) {
        callback.onResult(cacheStore.totalSize(CacheItem.values()));
    }
}
