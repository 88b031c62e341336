package app.thumbnail;

import app.executor.UseCase;
import app.media.MediaType;
import app.media.index.MediaItem;

import box.cache.CacheEntry;
import box.cache.CacheItem;

/**
 * Looks up what a thumbnail can be shown from: the local media file with the same digest, and the
 * cache entry of the requested kind.
 */
public interface ThumbnailLoader {

    void load(UseCase.Callback<LoadResult> callback, Request request);

    class Request {
        public final MediaType type;
        public final String md5;
        public final CacheItem item;

        public Request(MediaType type, String md5, CacheItem item) {
            this.type = type;
            this.md5 = md5;
            this.item = item;
        }
    }

    class LoadResult {
        /** The local media file, or {@link MediaItem#emptyItem()} when the device has none. */
        public final MediaItem item;
        /** The cache entry of the requested kind; it may not exist yet. */
        public final CacheEntry cache;

        public LoadResult(MediaItem item, CacheEntry cache) {
            this.item = item;
            this.cache = cache;
        }

        /**
         * True when the file is on the device, so it can be shown from there.
         */
        public boolean isCached() {
            return item.exists;
        }
    }
}
