/*
 * Receives the outcome of the main Glide request for BackupItemDetailFragment2. On success it
 * marks the fragment LOADED and reveals the image, and on failure it routes by what the load call
 * supplied. With an error callback, the failure is posted to that callback after the stored delay.
 * Without one, a load with no thumbnail shows the failure message, and a load with a thumbnail
 * simply shows what is already there.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ImageLoadListener implements RequestListener<Drawable> {

    final BackupItemDetailFragment2 fragment;
    final BackupItemActionView.ErrorCallback errorCallback;
    final String url;
    final long delay;
    final String thumbnailUrl;

    ImageLoadListener(BackupItemDetailFragment2 fragment, BackupItemActionView.ErrorCallback errorCallback, String url, long delay, String thumbnailUrl) {
        this.fragment = fragment;
        this.errorCallback = errorCallback;
        this.url = url;
        this.delay = delay;
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The state is set before showImage, so the activity is told LOADED as the image appears.
        fragment.setLoadState(BackupItemDetailFragment2.LoadState.LOADED);
        fragment.showImage();
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if (errorCallback != null) {
            // Runs through the fragment's main-thread handler; the delay is in milliseconds and is
            // zero unless it came through loadThumbnailWithSize.
            fragment.handler.postDelayed(new LoadFailureNotifier(this, e), delay);
        } else if (thumbnailUrl == null) {
            if (BackupItemDetailFragment2.DEBUG) {
                Log.e(BackupItemDetailFragment2.TAG, url + " -- listener is null --");
            }
            fragment.showLoadFailed();
        } else {
            fragment.showImage();
        }
        // Returning true stops Glide from applying its own failure handling to the target, since
        // the branches above already handle it.
        return true;
    }
}
