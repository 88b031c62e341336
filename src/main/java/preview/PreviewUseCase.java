package preview;

import app.executor.UseCase;
import app.media.MediaType;
import app.media.index.MediaItem;

import box.cache.CacheEntry;
import box.cache.CacheItem;

/**
 * Looks up what a preview can be shown from: the local media file with the same digest, and the
 * cache entry of the requested size.
 */
public interface PreviewUseCase {

    void execute(UseCase.Callback<PreviewResult> callback, PreviewRequest request);

    class PreviewRequest {
        public final MediaType type;
        public final String md5;
        public final CacheItem item;

        public PreviewRequest(MediaType type, String md5, CacheItem item) {
            this.type = type;
            this.md5 = md5;
            this.item = item;
        }
    }

    class PreviewResult {
        /** The local media file, or {@link MediaItem#emptyItem()} when the device has none. */
        public final MediaItem item;
        /** The cache entry of the requested size; it may not exist yet. */
        public final CacheEntry entry;

        public PreviewResult(MediaItem item, CacheEntry entry) {
            this.item = item;
            this.entry = entry;
        }

        /**
         * True when the file is on the device; it is then loaded from there with a signature of
         * its modified time and size.
         */
        public boolean needsSignature() {
            return item.exists;
        }
    }
}
