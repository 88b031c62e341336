/*
 * Handles the result of the thumbnail loader's lookup, which is started by
 * ThumbnailPresenter.showErrorDialog. A cached local result is shown directly, with a
 * LocalDownloadCallback that falls back to the box file if displaying it fails. A miss goes
 * straight to presenter.loadFromBoxFile. Errors are only logged, and only when DEBUG_LOG is on.
 */
package app.presenter;

import app.backup.impossible2.BackupListPresenter;
import app.log.ThumbnailLogger;
import app.model.ThumbData;
import app.thumbnail.ThumbnailLoader;

class CacheLookupCallback extends ThumbnailPresenter.ResultCallback<ThumbnailLoader.LoadResult> {

    final ThumbnailPresenter presenter;
    final ThumbData thumb;
    final BackupListPresenter view;

    CacheLookupCallback(ThumbnailPresenter presenter, ThumbData thumb, BackupListPresenter view) {
        this.presenter = presenter;
        this.thumb = thumb;
        this.view = view;
    }


    @Override
    public void onError(Throwable e) {
        // With DEBUG_LOG declared false, a lookup error does nothing and no thumbnail path is
        // tried.
        if (ThumbnailPresenter.DEBUG_LOG) {
            presenter.logEvent(thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.ERROR, thumb.getMd5(), thumb.getFileName(), "non", thumb.getFileType(), view.toString()));
            presenter.logError(thumb.getPosition());
            e.printStackTrace();
        }
    }

    @Override
    void onResult2(ThumbnailLoader.LoadResult result) {
        if (result.isCached()) {
            // LocalFile
            if (ThumbnailPresenter.DEBUG_LOG) {
                presenter.logEvent(thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.LOCAL_SHOW, thumb.getMd5(), thumb.getFileName(), result.item.path, thumb.getFileType(), view.toString()));
                presenter.logFinished(thumb.getPosition(), false);
            }
            // The LocalDownloadCallback keeps this result, so a failed local display can retry
            // through loadFromBoxFile with the same cache data.
            view.showLocalThumb(new LocalDownloadCallback(this, result),
                    result.item.path, result.item.modifiedTime, result.item.size, result.item.contentUri, thumb.getPosition());
        } else {
            presenter.loadFromBoxFile(result, view, thumb);
        }
    }
}
