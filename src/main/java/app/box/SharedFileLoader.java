package app.box;

import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import box.cache.CacheItem;
import box.cache.CacheStore;

import java.io.IOException;

/**
 * Deletes the local file cache of every cache kind. It fails when a cache directory could not be
 * deleted; failures are tracked as analytics error events.
 */
public class SharedFileLoader extends UseCase<Void, Void> {

    private final Analytics analytics;
    private final CacheStore cacheStore;

    public SharedFileLoader(UseCaseRunner useCaseRunner, Analytics analytics, CacheStore cacheStore) {
        super(useCaseRunner);
        this.analytics = analytics;
        this.cacheStore = cacheStore;
    }

    @Override
    protected void onError(Exception e) {
        analytics.track(this, Analytics.ErrorEventFactory.create(e));
    }

    @Override
    protected void compute(Callback<Void> callback, Void value) {
        // isEmpty deletes the item directories and tells whether none is left behind.
        if (!cacheStore.isEmpty(CacheItem.values())) {
            IOException e = new IOException("cache not cleared");
            onError(e);
            callback.onError(e);
        }
    }
}
