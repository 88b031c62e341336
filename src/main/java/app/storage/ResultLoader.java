/*
 * AsyncTaskLoader base that caches the last result it accepts. A restarted loader hands that
 * result back at once and reloads only if the content changed or nothing is cached yet. Results
 * arriving after a reset are dropped, and results arriving while stopped are kept but not
 * delivered.
 */
package app.storage;

import android.content.Context;

public abstract class ResultLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {

    private D latestData;
    private volatile boolean contentChanged;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override
    public boolean cancelLoad() {
        // Records whether a pending load was actually cancelled.
        contentChanged = super.cancelLoad();
        return contentChanged;
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        this.latestData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        // Dropping the cache means the next start always triggers a load.
        this.latestData = null;
    }

    @Override
    protected void onStartLoading() {
        // publish latest data
        if (latestData != null) {
            deliverResult(latestData);
        }

        // 再読み込みが必要な場合とまだnullの場合はloadする
        final boolean flag = takeContentChanged() || latestData == null;
        if (flag) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load, and the next onStartLoading decides whether to load
        // again.
        cancelLoad();
    }
}
