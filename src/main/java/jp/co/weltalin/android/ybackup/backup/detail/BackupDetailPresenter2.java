/*
 * Drives the detail screen for one backed-up file. onRefresh asks the preview use case for the
 * file's local state and stores it as currentState. A chain of error callbacks then loads an image
 * into the view, falling back from a signed image or cached original to the sized cache entries,
 * and fetching a RECT1280 thumbnail or retrying when loading fails. The menu handlers branch on
 * currentState and on which cache entries exist, then fetch originals or thumbnails and turn paths
 * into content URIs through the gallery use case for sharing or playing. Every outcome is reported
 * back through the BackupItemActionView.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.net.Uri;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import box.cache.CacheEntry;
import box.cache.CacheItem;
import box.cache.ForwardingCacheStore;
import app.exception.ErrorCodeResolver;
import app.executor.UseCase;
import app.backup.space.RectSize;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemActionView.ErrorCallback;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchBoxFileException;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchOriginalBoxFile;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;
import jp.co.weltalin.android.ybackup.utils.concurrent.FIFOQueueThreadPoolExecutor;
import app.media.MediaType;
import app.media.index.MediaItem;
import preview.PreviewUseCase;
import app.usecase2.GetContentUrisUseCase;
import app.usecase2.ListBoxFilesUseCase;

public class BackupDetailPresenter2 implements BackupItemMenuView {

    /**
     * Holds the ORIGINAL, RECT1280 and SCREEN cache entries for this file's MD5, built once in the
     * constructor. Both lookups compare with ==, so any other value, including null, falls through
     * to the IllegalArgumentException.
     */
    static class ImageSpecs {
        public final CacheEntry original;
        public final CacheEntry rect1280;
        public final CacheEntry screen;

        public ImageSpecs(CacheEntry original, CacheEntry rect1280, CacheEntry screen) {
            this.original = original;
            this.rect1280 = rect1280;
            this.screen = screen;
        }

        /**
         * Asks the entry each time, so the answer changes once a download or fetch has written the
         * file.
         */
        public boolean isAvailable(CacheItem item) {
            if (item == CacheItem.ORIGINAL) {
                return original.exists();
            } else if (item == CacheItem.RECT1280) {
                return rect1280.exists();
            } else if (item == CacheItem.SCREEN) {
                return screen.exists();
            }
            throw new IllegalArgumentException("undefined enum.");
        }

        public CacheEntry getSpec(CacheItem item) {
            if (item == CacheItem.ORIGINAL) {
                return original;
            } else if (item == CacheItem.RECT1280) {
                return rect1280;
            } else if (item == CacheItem.SCREEN) {
                return screen;
            }
            throw new IllegalArgumentException("undefined enum.");
        }
    }

    /**
     * Forwards onResult to onValue and ignores completion, so subclasses handle only the value and
     * errors.
     */
    abstract static class ValueCallback<T> implements UseCase.Callback<T> {

        @Override
        public void onComplete() {
        }

        @Override
        public void onResult(T result) {
            onValue(result);
        }

        abstract void onValue(T result);
    }

    /**
     * For calls where only completion or failure matters. onResult is final and drops the value,
     * leaving onError and onComplete to subclasses.
     */
    abstract static class SimpleCallback<T> implements UseCase.Callback<T> {
        @Override
        public final void onResult(T result) {
            // ignore.
        }
    }

    /**
     * Receives the preview result started by onRefresh and picks the first image source to try. It
     * keeps the file's unique id so every later fallback can hand it to showSizedImage.
     */
    private final class PreviewLoader extends ValueCallback<PreviewUseCase.PreviewResult> {
        final BackupDetailPresenter2 presenter;
        final String uniqId;

        PreviewLoader(BackupDetailPresenter2 presenter, String uniqId) {
            this.presenter = presenter;
            this.uniqId = uniqId;
        }

        @Override
        public void onError(final Throwable error) {
            // A failed preview request ends in the load-failed state, with no fallback.
            presenter.view.showLoadFailed();
        }

        @Override
        void onValue(final PreviewUseCase.PreviewResult result) {
            // Storing the item here is what lets the menu handlers take their "exists" branches;
            // until the first result arrives, currentState is the empty item from the constructor.
            presenter.currentState = result.item;
            if (result.needsSignature()) {
                // Order of attempts for a signed image: the signed load, then the cached original
                // if the file is a video and the original exists, then the sized image.
                ErrorCallback callback = new PreviewRetryCallback(this, result);
                MediaItem item = result.item;
                presenter.view.loadSignedImage(callback,
                        item.path, item.modifiedTime, item.size,
                        item.contentUri);
            } else if (presenter.mediaFile.isVideo()
                    && presenter.imageSpecs.isAvailable(CacheItem.ORIGINAL)) {
                // 原本画像を表示する
                presenter.view.loadImageOnly(
                        new PreviewFallbackCallback(this, result),
                        presenter.imageSpecs.original.path);
            } else {
                // 最適化済み画像を表示する
                presenter.showSizedImage(uniqId, result.entry);
            }
        }

        /**
         * Runs when the signed load fails. It repeats the video and cached-original check from
         * onValue, so the sized image is always the last step.
         */
        class PreviewRetryCallback implements ErrorCallback {
            final PreviewLoader loader;
            final PreviewUseCase.PreviewResult result;

            PreviewRetryCallback(PreviewLoader loader, PreviewUseCase.PreviewResult result) {
                this.loader = loader;
                this.result = result;
            }

            @Override
            public void onError(Throwable e, String url) {
                if (loader.presenter.mediaFile.isVideo()
                        && loader.presenter.imageSpecs.isAvailable(
                        CacheItem.ORIGINAL)) {
                    // 原本画像を表示してみる
                    loader.presenter.view.loadImageOnly(
                            new PreviewRetryReload(this),
                            loader.presenter.imageSpecs.original.path);
                } else {
                    // 最適化済み画像を表示する
                    loader.presenter.showSizedImage(loader.uniqId, result.entry);
                }
            }

            /**
             * The last link of the signed-image chain: any further load error goes straight to the
             * sized image.
             */
            class PreviewRetryReload implements ErrorCallback {
                final PreviewRetryCallback retryCallback;

                PreviewRetryReload(PreviewRetryCallback retryCallback) {
                    this.retryCallback = retryCallback;
                }

                @Override
                public void onError(Throwable e, String url) {
                    // 最適化済み画像を表示する
                    retryCallback.loader.presenter.showSizedImage(
                            retryCallback.loader.uniqId,
                            retryCallback.result.entry);
                }
            }
        }

        /**
         * Used when the cached original was shown first: any load error switches to the sized
         * image for the preview entry.
         */
        class PreviewFallbackCallback implements ErrorCallback {
            final PreviewLoader loader;
            final PreviewUseCase.PreviewResult result;

            PreviewFallbackCallback(PreviewLoader loader, PreviewUseCase.PreviewResult result) {
                this.loader = loader;
                this.result = result;
            }

            @Override
            public void onError(Throwable e, String url) {
                // 最適化済み画像を表示する
                loader.presenter.showSizedImage(loader.uniqId, result.entry);
            }
        }
    }

    /**
     * Handles a failed direct load of a cache entry's path. It requests a RECT1280 thumbnail for
     * that entry and, once the fetch completes, loads the path again.
     */
    class OriginalImageCallback implements ErrorCallback {
        final BackupDetailPresenter2 presenter;
        final CacheEntry entry;
        final String uniqId;

        OriginalImageCallback(BackupDetailPresenter2 presenter, CacheEntry entry, String uniqId) {
            this.presenter = presenter;
            this.entry = entry;
            this.uniqId = uniqId;
        }

        @Override
        public void onError(Throwable e, final String url) {
            FetchThumbnailBoxFile.FetchThumbnailParams params = new FetchThumbnailBoxFile.FetchThumbnailParams(
                    RectSize.RECT1280, entry.path, entry.name, uniqId, 2, 2000L);
            // The url from the failed load becomes the key that a duplicate-rejected fetch passes
            // to retryThumbnail.
            presenter.thumbnailFetcher.execute(new OriginalImageFetchCallback(this, url), params);
        }

        class OriginalImageFetchCallback extends SimpleCallback<Void> {
            final OriginalImageCallback callback;
            final String key;

            OriginalImageFetchCallback(OriginalImageCallback callback, String key) {
                this.callback = callback;
                this.key = key;
            }

            @Override
            public void onError(Throwable error) {
                // Thumbnail exceptions go through handleThumbnailError with the entry path. A
                // duplicate rejection from the FIFO executor retries with the failed url. Anything
                // else shows the load-failed state.
                if (error instanceof FetchThumbnailBoxFile.FetchThumbnailBoxFileException) {
                    callback.presenter.handleThumbnailError(
                            (FetchThumbnailBoxFile.FetchThumbnailBoxFileException) error,
                            callback.entry.path);
                } else if (error instanceof FIFOQueueThreadPoolExecutor.DuplicateRejectedExecutionException) {
                    callback.presenter.retryThumbnail(key);
                } else {
                    // Unexpected
                    callback.presenter.view.showLoadFailed();
                }
            }

            @Override
            public void onComplete() {
                // Passing a null callback means a failure of this second load is not handled any
                // further.
                callback.presenter.view.loadImageOnly(null, callback.entry.path);
            }
        }
    }

    /**
     * Same fetch-then-reload steps as OriginalImageCallback, but used when the screen path was the
     * thumbnail key. Here failures end in view.showImage() rather than in load-failed or network
     * messages.
     */
    class ScreenImageCallback implements ErrorCallback {
        final BackupDetailPresenter2 presenter;
        final CacheEntry entry;
        final String uniqId;

        ScreenImageCallback(BackupDetailPresenter2 presenter, CacheEntry entry, String uniqId) {
            this.presenter = presenter;
            this.entry = entry;
            this.uniqId = uniqId;
        }

        @Override
        public void onError(Throwable e, final String url) {
            FetchThumbnailBoxFile.FetchThumbnailParams params = new FetchThumbnailBoxFile.FetchThumbnailParams(
                    RectSize.RECT1280, entry.path, entry.name, uniqId, 2, 2000L);
            presenter.thumbnailFetcher.execute(new ScreenImageFetchCallback(this, url), params);
        }

        class ScreenImageFetchCallback extends SimpleCallback<Void> {
            final ScreenImageCallback callback;
            final String key;

            ScreenImageFetchCallback(ScreenImageCallback callback, String key) {
                this.callback = callback;
                this.key = key;
            }

            @Override
            public void onError(Throwable error) {
                // Non-duplicate thumbnail errors also end in showImage, through handleScreenError.
                if (error instanceof FetchThumbnailBoxFile.FetchThumbnailBoxFileException) {
                    callback.presenter.handleScreenError(
                            (FetchThumbnailBoxFile.FetchThumbnailBoxFileException) error,
                            callback.entry.path);
                } else if (error instanceof FIFOQueueThreadPoolExecutor.DuplicateRejectedExecutionException) {
                    callback.presenter.retryThumbnail(key);
                } else {
                    // Unexpected
                    callback.presenter.view.showImage();
                }
            }

            @Override
            public void onComplete() {
                callback.presenter.view.loadImageOnly(null, callback.entry.path);
            }
        }


    }


    /**
     * view, thumbnailFetcher, mediaFile and imageSpecs are package-private so the nested
     * callbacks, which hold explicit presenter references, can reach them.
     */
    final BackupItemActionView view;
    private final PreviewUseCase useCase;
    private final FetchOriginalBoxFile originalFetcher;
    final FetchThumbnailBoxFile thumbnailFetcher;
    private final ListBoxFilesUseCase previewStore;
    private final GetContentUrisUseCase galleryStore;
    final BoxMediaFile mediaFile;
    final ImageSpecs imageSpecs;
    private final MediaType mediaType;

    /**
     * The file's local state as last reported by the preview use case; onValue replaces it on each
     * refresh.
     */
    MediaItem currentState;

    public BackupDetailPresenter2(
            BackupItemActionView view,
            ForwardingCacheStore cacheStore,
            PreviewUseCase useCase,
            FetchThumbnailBoxFile thumbnailFetcher,
            FetchOriginalBoxFile originalFetcher,
            ListBoxFilesUseCase previewStore,
            GetContentUrisUseCase galleryStore,
            BoxMediaFile fileItem) {
        this.view = view;
        this.useCase = useCase;
        this.thumbnailFetcher = thumbnailFetcher;
        this.originalFetcher = originalFetcher;
        this.previewStore = previewStore;
        this.galleryStore = galleryStore;
        this.mediaFile = fileItem;

        // Starts empty, so handlers called before the first refresh take their non-existing
        // branches.
        this.currentState = MediaItem.emptyItem();
        this.mediaType = MediaType.fromBoxMediaFile(fileItem);
        // All three entries are keyed by the file's MD5. The entry objects are fixed, but exists()
        // is asked again at each use.
        this.imageSpecs = new ImageSpecs(
                cacheStore.getEntry(CacheItem.ORIGINAL, fileItem.getMd5()),
                cacheStore.getEntry(CacheItem.RECT1280, fileItem.getMd5()),
                cacheStore.getEntry(CacheItem.SCREEN, fileItem.getMd5())
                );
    }

    /**
     * Fetches the original into its cache path. On completion it shows the file and passes it to
     * saveOriginalToGallery, whose callback plays the first content URI. On error the downloading
     * dialog is dismissed before the message is shown.
     */
    private void downloadOriginal() {
        // 原本画像をダウンロード
        String url = imageSpecs.original.path;
        String title = imageSpecs.original.name;
        FetchOriginalBoxFile.FetchOriginalParams params = new FetchOriginalBoxFile.FetchOriginalParams(
                url, title, mediaFile.getUniqId());
        originalFetcher.execute(new SimpleCallback<Void>() {
            @Override
            public void onError(Throwable error) {
                view.dismissDownloadingDialog();
                view.showImage();
                showOriginalError(error);
            }

            @Override
            public void onComplete() {
                view.loadImageOnly(null, imageSpecs.original.path);
                saveOriginalToGallery();
            }
        }, params);
    }

    /**
     * Used for a live-photo original. It lists the stored names for the given entry and sends each
     * one as a content URI request, so several files can be shared at once.
     */
    private void shareOriginal(final CacheItem item) {
        previewStore.execute(new UseCase.Callback<ListBoxFilesUseCase.ListResult>() {

            @Override
            public void onResult(ListBoxFilesUseCase.ListResult result) {
                // If no URIs come back, shareUris shares nothing, but the share callback still
                // dismisses the dialog and shows the image.
                List<String> names = result.names;
                List<GetContentUrisUseCase.ContentUriRequest> list = new ArrayList<>();
                for (String name : names) {
                    list.add(new GetContentUrisUseCase.ContentUriRequest(name, false));
                }
                shareFileList(list);
            }

            @Override
            public void onError(Throwable error) {
                view.dismissDownloadingDialog();
                view.showImage();
                showShareError(error);
            }

            @Override
            public void onComplete() {
            }
        }, new ListBoxFilesUseCase.ListRequest(imageSpecs.getSpec(item)));
    }

    private void shareFileList(List<GetContentUrisUseCase.ContentUriRequest> list) {
        UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>> callback = createShareCallback(
                mediaType);
        galleryStore.execute(callback, list);
    }

    private String getMimeType(MediaType mediaType) {
        String type = "*/*";
        if (mediaType == MediaType.IMAGE) {
            type = "image/*";
        } else if (mediaType == MediaType.VIDEO) {
            type = "video/*";
        }
        return type;
    }

    /**
     * Returns the RECT1280 entry's size, or -1 when that entry is absent. onLoad passes it as the
     * first argument of showChooseSizeDialog.
     */
    private long getMediaDuration() {
        return imageSpecs.rect1280.exists() ? imageSpecs.rect1280.getSize() : -1;
    }

    /**
     * Unrecoverable FetchBoxFileExceptions get a fixed message. Every other error shows the code
     * from ErrorCodeResolver.
     */
    private void showOriginalError(Throwable error) {
        if (error instanceof FetchBoxFileException
                && ((FetchBoxFileException) error).isUnrecoverable()) {
            view.showMovieDownloadError();
        } else {
            view.showDownloadError(ErrorCodeResolver.getErrorCode(error));
        }
    }

    private void showShareError(Throwable error) {
        if (error instanceof FetchBoxFileException
                && ((FetchBoxFileException) error).isUnrecoverable()) {
            view.showShareNetworkError();
        } else {
            view.showShareError(ErrorCodeResolver.getErrorCode(error));
        }
    }

    /**
     * The flags are tested in order, so an exception that is both tryable and unrecoverable shows
     * only the network error. A duplicate retries through the view's thumbnail loader with the
     * given url.
     */
    final void handleThumbnailError(
            FetchThumbnailBoxFile.FetchThumbnailBoxFileException e, String url) {
        if (e.isTryableError()) {
            view.showNetworkError();
        } else if (e.isUnrecoverable()) {
            view.showNoThumbnail();
        } else if (e.isDuplicate()) {
            retryThumbnail(url);
        } else {
            view.showLoadFailed();
        }
    }

    /**
     * The screen-image variant retries only duplicates; any other failure just shows the image
     * area.
     */
    final void handleScreenError(
            FetchThumbnailBoxFile.FetchThumbnailBoxFileException e, String url) {
        if (e.isDuplicate()) {
            retryThumbnail(url);
        } else {
            view.showImage();
        }
    }

    /**
     * Only the RECT1280 share path has a dedicated message for tryable thumbnail errors. Other
     * thumbnail errors and all non-thumbnail errors go to showShareError.
     */
    private void handleRect1280Error(Throwable error) {
        if (error instanceof FetchThumbnailBoxFile.FetchThumbnailBoxFileException) {
            if (((FetchThumbnailBoxFile.FetchThumbnailBoxFileException) error).isTryableError()) {
                view.showShareStandardSizeError();
                return;
            }
        }
        showShareError(error);
    }

    /**
     * loadBySize runs this after fetching a missing entry; its uniqId parameter receives the entry
     * path. On completion a live-photo original goes through shareOriginal; otherwise videos first
     * reload the image from that path, then the path is shared as a single request.
     */
    private UseCase.Callback<Void> createThumbnailCallback(final String uniqId, final CacheItem item) {
        return new SimpleCallback<Void>() {
            @Override
            public void onError(Throwable error) {
                view.dismissDownloadingDialog();
                view.showImage();
                if (item == CacheItem.RECT1280) {
                    handleRect1280Error(error);
                } else {
                    showShareError(error);
                }
            }

            @Override
            public void onComplete() {
                if (mediaFile.isLivePhoto() && item == CacheItem.ORIGINAL) {
                    shareOriginal(item);
                    return;
                }
                if (mediaFile.isVideo()) {
                    view.loadImageOnly(null, uniqId);
                }
                List<GetContentUrisUseCase.ContentUriRequest> list = new ArrayList<>();
                list.add(new GetContentUrisUseCase.ContentUriRequest(uniqId, false));
                shareFileList(list);
            }
        };
    }

    /**
     * The play flow: the first content URI and the MIME type go to onPlayFileResult. An empty
     * result only dismisses the dialog and shows the image.
     */
    private UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>> createSaveCallback(final MediaType mediaType) {
        return new UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>>() {
            @Override
            public void onResult(List<GetContentUrisUseCase.ContentUriResult> result) {
                // 成功 再生する
                view.dismissDownloadingDialog();
                // Only result.get(0) is used, so any further URIs are ignored.
                if (!result.isEmpty()) {
                    String type = getMimeType(mediaType);
                    view.onPlayFileResult(result.get(0).contentUri, type);
                }
                view.showImage();
            }

            @Override
            public void onError(Throwable error) {
                // エラー
                view.dismissDownloadingDialog();
                view.showImage();
                showOriginalError(error);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * The share flow. Errors use the share messages, not the download ones the save callback
     * shows.
     */
    private UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>> createShareCallback(final MediaType mediaType) {
        return new UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>>() {

            @Override
            public void onResult(List<GetContentUrisUseCase.ContentUriResult> result) {
                // 成功 共有する
                view.dismissDownloadingDialog();
                String type = getMimeType(mediaType);
                shareUris(result, type);
                view.showImage();
            }

            @Override
            public void onError(Throwable error) {
                // エラー
                view.dismissDownloadingDialog();
                view.showImage();
                showShareError(error);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private void shareUris(List<GetContentUrisUseCase.ContentUriResult> uris, String type) {
        if (uris.isEmpty()) {
            return;
        }
        int size = uris.size();
        List<Uri> uriList = new ArrayList<>(size);
        List<String> typeList = new ArrayList<>(size);
        for (GetContentUrisUseCase.ContentUriResult result : uris) {
            uriList.add(result.contentUri);
            typeList.add(type);
        }
        view.onShareFilesResult(uriList, typeList);
    }

    /**
     * Requests a content URI for the cached original path. saveBoxFile differs in using the item's
     * own path and content URI through the four-argument request.
     */
    private void saveOriginalToGallery() {
        GetContentUrisUseCase.ContentUriRequest request = new GetContentUrisUseCase.ContentUriRequest(
                imageSpecs.original.path, false);
        UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>> callback = createSaveCallback(
                mediaType);
        galleryStore.execute(callback, Collections.singletonList(request));
    }

    private void saveBoxFile(MediaItem item) {
        GetContentUrisUseCase.ContentUriRequest request = new GetContentUrisUseCase.ContentUriRequest(
                item.path, true, item.contentUri, false);
        UseCase.Callback<List<GetContentUrisUseCase.ContentUriResult>> callback = createSaveCallback(
                mediaType);
        galleryStore.execute(callback, Collections.singletonList(request));
    }

    /**
     * Starts the retry count at 0.
     */
    final void retryThumbnail(String uniqId) {
        scheduleRetry(uniqId, 0L);
    }

    // 読み込みに失敗するたびに再試行し、20 回を超えたら諦める
    private void scheduleRetry(final String uniqId, final long attempt) {
        // Each failure recurses with attempt + 1 from inside the view's error callback. Attempts 0
        // to 20 retry, and the failure at attempt 21 shows load-failed, so the load runs 22 times
        // in all. The same 200L argument is passed on every call.
        view.loadThumbnailWithSize(new BackupItemActionView.ErrorCallback() {
            @Override
            public void onError(Throwable error, String key) {
                if (attempt > 20L) {
                    view.showLoadFailed();
                } else {
                    scheduleRetry(uniqId, attempt + 1L);
                }
            }
        }, uniqId, 200L);
    }

    /**
     * Shares the cached path of an entry that already exists; a live-photo original goes through
     * shareOriginal instead.
     */
    private void shareSized(CacheItem item) {
        if (mediaFile.isLivePhoto() && item == CacheItem.ORIGINAL) {
            shareOriginal(item);
            return;
        }
        List<GetContentUrisUseCase.ContentUriRequest> list = new ArrayList<>();
        list.add(new GetContentUrisUseCase.ContentUriRequest(imageSpecs.getSpec(item).path, false));
        shareFileList(list);
    }

    /**
     * Shares the item's local copy through its content URI; used when currentState exists.
     */
    private void shareSelectedFile(MediaItem item) {
        List<GetContentUrisUseCase.ContentUriRequest> list = new ArrayList<>();
        list.add(new GetContentUrisUseCase.ContentUriRequest(item.path, true, item.contentUri,
                true));
        shareFileList(list);
    }

    /**
     * Loads the preview entry with the screen path as its thumbnail key only when SCREEN exists
     * and RECT1280 does not. For example, SCREEN present and RECT1280 absent gives
     * showScreenImage; both present, or SCREEN absent, gives showImage.
     */
    final void showSizedImage(String uniqId, CacheEntry entry) {
        // サイズ分の最適化が終わっているとは限らない
        if (imageSpecs.isAvailable(CacheItem.SCREEN) && !imageSpecs.isAvailable(
                CacheItem.RECT1280)) {
            showScreenImage(uniqId, entry, imageSpecs.getSpec(CacheItem.SCREEN).path);
        } else {
            showImage(uniqId, entry);
        }
    }

    private void showScreenImage(String uniqId, CacheEntry entry, String key) {
        ErrorCallback callback = new ScreenImageCallback(this, entry, uniqId);
        view.loadImageWithThumbnailUrl(callback, entry.path, key);
    }

    private void showImage(String uniqId, CacheEntry entry) {
        ErrorCallback callback = new OriginalImageCallback(this, entry, uniqId);
        view.loadImageOnly(callback, entry.path);
    }

    /**
     * An entry that exists is shared at once. A missing original is downloaded with
     * originalFetcher. Any other missing size is fetched with RectSize.RECT1280, SCREEN included.
     * createThumbnailCallback then shares the result.
     */
    private void loadBySize(CacheItem item) {
        CacheEntry entry = imageSpecs.getSpec(item);
        if (entry.exists()) {
            shareSized(item);
        } else if (item == CacheItem.ORIGINAL) {
            FetchOriginalBoxFile.FetchOriginalParams params =
                    new FetchOriginalBoxFile.FetchOriginalParams(
                            entry.path, entry.name, mediaFile.getUniqId());
            originalFetcher.execute(createThumbnailCallback(
                    entry.path, item), params);
        } else {
            FetchThumbnailBoxFile.FetchThumbnailParams params =
                    new FetchThumbnailBoxFile.FetchThumbnailParams(
                            RectSize.RECT1280, entry.path, entry.name, mediaFile.getUniqId(),
                            2, 2000L);
            thumbnailFetcher.execute(createThumbnailCallback(entry.path, item), params);
        }
    }

    @Override
    public void onPrepareMenu(Menu menu) {

    }

    /**
     * For videos, shares the local copy if there is one, else the cached original behind a
     * downloading dialog, else asks the user to download. Photos open the size chooser with
     * getMediaDuration's value and the file size.
     */
    @Override
    public void onLoad() {
        long size = mediaFile.getSize();
        if (mediaFile.isVideo()) {
            MediaItem item = currentState;
            if (item.exists) {
                shareSelectedFile(item);
            } else if (imageSpecs.isAvailable(CacheItem.ORIGINAL)) {
                view.showDownloadingDialog();
                shareSized(CacheItem.ORIGINAL);
            } else {
                view.showDownloadToShareDialog();
            }
        } else {
            // 写真の場合はサイズ選択
            view.showChooseSizeDialog(getMediaDuration(), size);
        }
    }

    /**
     * Only chooses a message or dialog; nothing is fetched here.
     */
    @Override
    public void onBack() {
        if (currentState.exists) {
            view.showDuplicateMessage();
        } else if (imageSpecs.isAvailable(CacheItem.ORIGINAL)) {
            view.startDownload();
        } else {
            view.showDownloadDialog();
        }
    }

    /**
     * Requests the preview for RECT1280, passing the file's MD5 as the request's second value. The
     * result arrives in a new PreviewLoader.
     */
    @Override
    public void onRefresh() {
        String dateStamp = mediaFile.getMd5();
        String uniqId = mediaFile.getUniqId();
        view.showLoading();
        useCase.execute(new PreviewLoader(this, uniqId), new PreviewUseCase.PreviewRequest(mediaType, dateStamp, CacheItem.RECT1280));
    }

    @Override
    public void onSelectSize(CacheItem cacheItem) {
        view.showDownloadingDialog();
        MediaItem item = currentState;
        // The local copy is used only for ORIGINAL; every other size goes through the cache in
        // loadBySize.
        if (item.exists && cacheItem == CacheItem.ORIGINAL) {
            shareSelectedFile(item);
        } else {
            loadBySize(cacheItem);
        }
    }

    /**
     * Unlike onSave, never checks for a cached original: without a local copy, downloadOriginal
     * always fetches it again.
     */
    @Override
    public void onShare() {
        view.showDownloadingDialog();
        MediaItem item = currentState;
        if (item.exists) {
            saveBoxFile(item);
        } else {
            downloadOriginal();
        }
    }

    @Override
    public void onSave() {
        MediaItem item = currentState;
        if (item.exists) {
            // This branch does not show the downloading dialog, but the save callback still
            // dismisses it.
            saveBoxFile(item);
        } else if (imageSpecs.isAvailable(CacheItem.ORIGINAL)) {
            view.showDownloadingDialog();
            saveOriginalToGallery();
        } else {
            view.showDownloadToPlayDialog();
        }
    }
}
