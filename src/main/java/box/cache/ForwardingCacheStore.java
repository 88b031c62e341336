/*
 * Passes every CacheStore call to a wrapped store, returning its result and letting its exceptions
 * through. Before forwarding, the varargs arrays of isEmpty, countFiles and totalSize and all
 * arguments of createThumbnail and getEntry go through checkNotNull; entries, paths and Uris for
 * the other methods are passed on unchecked.
 */
package box.cache;

import static app.util.Preconditions.checkNotNull;

import android.net.Uri;

import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;

public class ForwardingCacheStore implements CacheStore {
    private final CacheStore delegate;

    /**
     * The delegate is required and fixed at construction.
     */
    public ForwardingCacheStore(CacheStore delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public boolean isEmpty(CacheItem... items) {
        // Only the array itself goes through checkNotNull; its elements do not.
        return delegate.isEmpty(checkNotNull(items));
    }

    @Override
    public List<String> exportTo(CacheEntry entry, String output) throws BoxCacheException {
        return delegate.exportTo(entry, output);
    }

    @Override
    public boolean isCleared(CacheEntry entry) {
        return delegate.isCleared(entry);
    }

    @Override
    public int countFiles(CacheItem... items) {
        return delegate.countFiles(checkNotNull(items));
    }

    @Override
    public void copyTo(CacheEntry entry, String output) throws BoxCacheException {
        delegate.copyTo(entry, output);
    }

    @Override
    public List<String> getSourcePaths(CacheEntry entry) throws BoxCacheException {
        return delegate.getSourcePaths(entry);
    }

    @Override
    public String getMimeType() {
        return delegate.getMimeType();
    }

    @Override
    public long totalSize(CacheItem... items) {
        return delegate.totalSize(checkNotNull(items));
    }

    @Override
    public CacheEntry createThumbnail(CacheItem item, String itemId, Uri thumb) throws BoxCacheException {
        // All three arguments are checked before the delegate is reached.
        checkNotNull(item);
        checkNotNull(thumb);
        checkNotNull(itemId);

        return delegate.createThumbnail(item, itemId, thumb);
    }

    @Override
    public void writeTo(String path, Uri uri) throws BoxCacheException {
        delegate.writeTo(path, uri);
    }

    @Override
    public CacheEntry getEntry(CacheItem item, String itemId) {
        checkNotNull(item);
        checkNotNull(itemId);

        return delegate.getEntry(item, itemId);
    }
}
