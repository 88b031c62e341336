/*
 * Error callback that loadFromBoxFile passes to view.showCacheThumb. When showing the cached
 * thumbnail fails, it asks the presenter's fetchThumbnail use case for a RECT480 thumbnail of the
 * item, using the cache path and name from the lookup result. The fetch outcome is then handled by
 * a FetchCallback that reaches the presenter, thumb and view through this object.
 */
package app.presenter;

import app.backup.impossible2.BackupListPresenter;
import app.backup.space.RectSize;
import app.log.ThumbnailLogger;
import app.model.ThumbData;
import app.thumbnail.ThumbnailLoader;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;

class DownloadCallback implements BackupListPresenter.ErrorCallback {

    final ThumbnailPresenter presenter;
    final ThumbData thumb;
    final BackupListPresenter view;
    /**
     * Supplies the cache path and name for the fetch request; FetchCallback later reads the same
     * cache path to show the result.
     */
    final ThumbnailLoader.LoadResult result;

    DownloadCallback(ThumbnailPresenter presenter, ThumbData thumb, BackupListPresenter view, ThumbnailLoader.LoadResult result) {
        this.presenter = presenter;
        this.thumb = thumb;
        this.view = view;
        this.result = result;
    }

    @Override
    public void onError(Throwable e, String path, int position) {

        // The position argument is not used; the failing path goes only to logging and to the
        // FetchCallback, while the thumb's own position is used everywhere else.
        if (ThumbnailPresenter.DEBUG_LOG) {
            presenter.logEvent(thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.DOWNLOAD, thumb.getMd5(), thumb.getFileName(), path, thumb.getFileType(), view.toString()));
        }

        // fallback to fetch thumbnail
        presenter.fetchThumbnail.execute(new FetchCallback(this, path), new FetchThumbnailBoxFile.FetchThumbnailParams(RectSize.RECT480, result.cache.path, result.cache.name, thumb.getUniqueId(), 0, 0L));

    }

}
