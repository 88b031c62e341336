/*
 * Handles the outcome of the fallback thumbnail fetch started by DownloadCallback. Its result
 * value is discarded by SilentCallback. Completion shows the cached thumbnail, and an error only
 * notifies the view and tracker when it is a FetchThumbnailBoxFileException. The presenter, thumb,
 * view and cache result are all read through the DownloadCallback.
 */
package app.presenter;

import app.backup.impossible2.FileKind;
import app.log.ThumbnailLogger;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;

class FetchCallback extends ThumbnailPresenter.SilentCallback<Void> {

    final DownloadCallback download;
    final String path;

    FetchCallback(DownloadCallback download, String path) {
        this.download = download;
        this.path = path;
    }

    @Override
    public void onError(Throwable e) {

        if (ThumbnailPresenter.DEBUG_LOG) {
            download.presenter.logEvent(download.thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.CACHE_SHOW, download.thumb.getMd5(), download.thumb.getFileName(), path, download.thumb.getFileType(), download.view.toString()));
            download.presenter.logError(download.thumb.getPosition());
            e.printStackTrace();
        }

        // Any other exception type ends here with, at most, the debug log.
        if(e instanceof FetchThumbnailBoxFile.FetchThumbnailBoxFileException){

            FetchThumbnailBoxFile.FetchThumbnailBoxFileException ex = (FetchThumbnailBoxFile.FetchThumbnailBoxFileException) e;

            // Either a retryable or a not-found failure notifies the view; a failure that is
            // neither leaves the item as it is.
            if(ex.isTryableError()||ex.isNotFound()){
                download.view.onFileLongClicked(FileKind.fromType(download.thumb.getFileType()),download.thumb.getPosition());
            }

            // Only retryable failures reach the tracker, and only when one was supplied. For
            // example, a not-found error calls onFileLongClicked but not onMediaType.
            if ( download.presenter.listener != null &&  ex.isTryableError()) {
                download.presenter.listener.onMediaType(download.thumb.getFileType());
            }

        }

    }

    @Override
    public void onComplete() {

        if (ThumbnailPresenter.DEBUG_LOG) {
            download.presenter.logEvent(download.thumb.getPosition(), new ThumbnailLogger.Entry(ThumbnailLogger.Event.CACHE_SHOW, download.thumb.getMd5(), download.thumb.getFileName(), path, download.thumb.getFileType(), download.view.toString()));
            download.presenter.logFinished(download.thumb.getPosition(), true);
        }
        // A null callback is passed, so a failure to show the fetched thumbnail has no further
        // fallback.
        download.view.showCacheThumb(null, download.result.cache.path, download.thumb.getPosition());
    }

}
