/*
 * Listens to the main video frame request: success shows the play button and marks the fragment
 * loaded. Failure shows the play button at once or, when there is an error callback, posts a
 * RetryLoadRunnable on the fragment's handler after delayMills.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class VideoLoadListener implements RequestListener<Drawable> {
    final VideoDetailFragment fragment;
    final BackupItemActionView.ErrorCallback errorCallback;
    final String file_id;
    final long delayMills;

    VideoLoadListener(VideoDetailFragment fragment, BackupItemActionView.ErrorCallback errorCallback, String file_id, long delayMills) {
        this.fragment = fragment;
        this.errorCallback = errorCallback;
        this.file_id = file_id;
        this.delayMills = delayMills;
    }

    @Override
    public boolean onLoadFailed(
            @Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Report the failure to the callback after the delay, if there is one
        if (errorCallback != null) {
            // Even with delayMills 0 the report goes through the handler queue, so it runs after
            // this callback returns.
            fragment.handler.postDelayed(new RetryLoadRunnable(this, e), delayMills);
        } else {
            fragment.showImage();
        }
        // True tells Glide the failure is handled, so the target's own failure handling is
        // skipped.
        return true;
    }

    @Override
    public boolean onResourceReady(
            Drawable resource,
            Object model,
            Target<Drawable> target,
            DataSource dataSource,
            boolean isFirstResource) {
        fragment.showImage();
        fragment.isLoaded = true;
        // False lets Glide still set the drawable into the view.
        return false;
    }
}
