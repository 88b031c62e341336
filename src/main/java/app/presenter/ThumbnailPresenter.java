/*
 * Starts thumbnail loading for list items and is the hub for the callback chain. showErrorDialog
 * notifies the view, then asks the loader for a SCREEN-size cached copy through a
 * CacheLookupCallback. That leads either to a local thumbnail or to loadFromBoxFile, whose
 * DownloadCallback can fall back to fetchThumbnail and FetchCallback. attachPresenter must be
 * called once before showErrorDialog, and the package-private fields and methods are what the
 * callbacks use.
 */
package app.presenter;

import app.backup.BackupImpossibleItem;
import app.backup.impossible2.BackupListPresenter;
import app.backup.impossible2.BackupListView;
import app.backup.impossible2.FileKind;
import app.executor.UseCase;
import app.log.ThumbnailLogger;
import app.media.prompt.MediaPromptTracker;
import app.model.ThumbData;
import app.thumbnail.ThumbnailLoader;
import app.util.Preconditions;
import box.cache.CacheItem;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;

public class ThumbnailPresenter implements BackupListView {

    private final ThumbnailLoader loader;
    final MediaPromptTracker listener;
    final FetchThumbnailBoxFile fetchThumbnail;
    private BackupListPresenter imageView;

    /**
     * Guards every logging call in this package's callbacks; the log methods here have empty
     * bodies, so turning it on adds only the stack traces printed in the error paths.
     */
    static final Boolean DEBUG_LOG = false;

    public ThumbnailPresenter(ThumbnailLoader loader, FetchThumbnailBoxFile fetchThumbnail, ThumbnailLogger<Integer> logger, MediaPromptTracker listener) {
        this.loader = Preconditions.checkNotNull(loader);
        this.fetchThumbnail = Preconditions.checkNotNull(fetchThumbnail);
        this.listener = listener;
    }

    private void logStart(int itemId) {
    }

    final void logEvent(int itemId, ThumbnailLogger.Entry entry) {
    }

    final void logError(int itemId) {
    }

    final void logFinished(int itemId, boolean success) {
    }

    @Override
    public void attachPresenter(BackupListPresenter presenter) {
        // A second call fails this check, so a presenter instance is tied to one view for its
        // lifetime.
        Preconditions.checkState(imageView == null, "imageItemView has already initialized");
        imageView = Preconditions.checkNotNull(presenter);
    }

    @Override
    public void showBackupItem(BackupImpossibleItem item, int itemId) {
        // nop
    }

    @Override
    public void showErrorDialog(ThumbData thumb) {
        ThumbnailLoader.Request request = new ThumbnailLoader.Request(
                thumb.getFileType(), thumb.getMd5(), CacheItem.SCREEN);
        // The request is built before this check, but nothing is loaded when the view is missing.
        Preconditions.checkState(imageView != null, "mView is not initialized.");
        // The view is captured once, so the whole callback chain for this request uses the same
        // instance.
        final BackupListPresenter view = imageView;
        view.onFileClicked(FileKind.fromType(thumb.getFileType()), thumb.getPosition());

        if (DEBUG_LOG) {
            logStart(thumb.getPosition());
            logEvent(thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.LOADING, thumb.getMd5(), thumb.getFileName(), "non", thumb.getFileType(), view.toString()));
        }
        loader.load(new CacheLookupCallback(this, thumb, view), request);
    }


    /**
     * Reached from two places: a cache miss in CacheLookupCallback and a failed local display in
     * LocalDownloadCallback.
     */
    final void loadFromBoxFile(ThumbnailLoader.LoadResult result, BackupListPresenter view, ThumbData thumb) {
        if (DEBUG_LOG) {
            logEvent(thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.CACHE_SHOW, thumb.getMd5(), thumb.getFileName(), "(" + result.item.path + ")" + result.cache.path, thumb.getFileType(), view.toString()));
            logFinished(thumb.getPosition(), false);
        }
        view.showCacheThumb(new DownloadCallback(this, thumb, view, result), result.cache.path, thumb.getPosition());
    }

    /**
     * Base for callbacks that only care about errors and completion; onResult is final and drops
     * the value.
     */
    abstract static class SilentCallback<T> implements UseCase.Callback<T> {

        @Override
        public final void onResult(T result) {
            // Ignore result.
        }
    }

    /**
     * Routes onResult to onResult2 and ignores completion, so subclasses implement only onResult2
     * and onError.
     */
    abstract static class ResultCallback<T> implements UseCase.Callback<T> {

        abstract void onResult2(T result);

        @Override
        public void onResult(T result) {
            onResult2(result);

        }

        @Override
        public void onComplete() {
            // Ignore complete.
        }

    }

}
