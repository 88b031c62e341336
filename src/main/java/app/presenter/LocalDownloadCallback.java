/*
 * Error callback for showing a locally cached thumbnail; on failure it hands the stored lookup
 * result to the presenter's loadFromBoxFile, just as a cache miss would.
 */
package app.presenter;

import app.backup.impossible2.BackupListPresenter;
import app.thumbnail.ThumbnailLoader;

class LocalDownloadCallback implements BackupListPresenter.ErrorCallback {

    final CacheLookupCallback parent;
    final ThumbnailLoader.LoadResult result;

    LocalDownloadCallback (CacheLookupCallback parent, ThumbnailLoader.LoadResult result) {
        this.parent = parent;
        this.result = result;
    }

    /**
     * The error, path and position arguments are ignored; the thumb and view come from the parent
     * CacheLookupCallback.
     */
    @Override
    public void onError(Throwable e, String path, int position) {
        // Fallback to download.
        parent.presenter.loadFromBoxFile(result, parent.view, parent.thumb);
    }

}
