package app.box.sync;

import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.media.MediaType;
import app.media.index.MediaItem;
import app.media.index.MediaRepository;
import app.thumbnail.ThumbnailLoader;

import box.cache.CacheEntry;
import box.cache.CacheItem;
import box.cache.CacheStore;

import preview.PreviewUseCase;

/**
 * Pairs a box file with what the device holds for it: the local media file with the same digest
 * (looked up in the local media index) and the cache entry of the requested kind. Serves both the
 * detail preview and the list thumbnails; both run on the same runner.
 */
public class BoxSyncUseCase extends UseCase<PreviewUseCase.PreviewRequest, PreviewUseCase.PreviewResult>
        implements PreviewUseCase, ThumbnailLoader {

    private final MediaRepository mediaRepository;
    private final CacheStore cacheStore;
    private final UseCase<ThumbnailLoader.Request, ThumbnailLoader.LoadResult> thumbnailLookup;

    public BoxSyncUseCase(UseCaseRunner useCaseRunner, MediaRepository mediaRepository, CacheStore cacheStore) {
        super(useCaseRunner);
        this.mediaRepository = mediaRepository;
        this.cacheStore = cacheStore;
        this.thumbnailLookup = new UseCase<ThumbnailLoader.Request, ThumbnailLoader.LoadResult>(useCaseRunner) {
            @Override
            protected void compute(Callback<ThumbnailLoader.LoadResult> callback, ThumbnailLoader.Request request) {
                callback.onResult(new ThumbnailLoader.LoadResult(findLocal(request.type, request.md5),
                        findCached(request.item, request.md5)));
            }
        };
    }

    @Override
    public void load(Callback<ThumbnailLoader.LoadResult> callback, ThumbnailLoader.Request request) {
        thumbnailLookup.execute(callback, request);
    }

    @Override
    protected void compute(Callback<PreviewUseCase.PreviewResult> callback, PreviewUseCase.PreviewRequest request) {
        callback.onResult(new PreviewUseCase.PreviewResult(findLocal(request.type, request.md5),
                findCached(request.item, request.md5)));
    }

    /**
     * Videos are looked up among the indexed videos, every other type among the images.
     */
    private MediaItem findLocal(MediaType type, String md5) {
        app.model2.MediaType.MediaCategory category = type == MediaType.VIDEO
                ? new app.model2.MediaType.MediaCategory.VideoType()
                : new app.model2.MediaType.MediaCategory.ImageType();
        return mediaRepository.findFirstExisting(category, md5);
    }

    private CacheEntry findCached(CacheItem item, String md5) {
        return cacheStore.getEntry(item, md5);
    }
}
