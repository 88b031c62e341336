/*
 * Glide request listener tied to one thumbnail holder, file path, error callback and adapter
 * position. On failure it posts a FailureRunnable to the holder's handler, or drops the failure
 * when there is no callback. On success it shows the overlay, hides the placeholder and marks the
 * holder loaded. Its fields are package-visible so FailureRunnable can read them.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import app.backup.impossible2.BackupListPresenter;

class ThumbLoadListener implements RequestListener<Drawable> {

    final ThumbViewHolder viewHolder;
    final String filePath;
    final BackupListPresenter.ErrorCallback errorCallback;
    final int position;

    ThumbLoadListener(ThumbViewHolder viewHolder,
            String filePath, BackupListPresenter.ErrorCallback errorCallback, int position) {
        this.viewHolder = viewHolder;
        this.filePath = filePath;
        this.errorCallback = errorCallback;
        this.position = position;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if (ThumbViewHolder.DEBUG) {
            String ex = e == null ? "null" : e.getMessage();
            Log.e(ThumbViewHolder.TAG, "showCacheThumb error:" + ex + " file:" + filePath + "  " + Thread.currentThread().getName());
            Log.e(ThumbViewHolder.TAG, " file:" + filePath + " exists:" + new File(filePath).exists() + "  " + Thread.currentThread().getName());
        }
        if (errorCallback != null) {
            // Posting runs the error callback on the handler's looper instead of the thread Glide
            // reports the failure on.
            viewHolder.handler.post(new FailureRunnable(this, e));
        } else {
            if (ThumbViewHolder.DEBUG) Log.e(ThumbViewHolder.TAG, filePath + " -- listener is null --  " + Thread.currentThread().getName());
        }
        // Returning true tells Glide the failure is handled, so Glide does not apply its own error
        // handling to the target.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        viewHolder.overlay.setVisibility(View.VISIBLE);
        viewHolder.placeholder.setVisibility(View.INVISIBLE);
        viewHolder.loaded = true;
        // Returning false lets Glide still place the drawable into the target; the lines above
        // only switch the overlay and placeholder.
        return false;
    }
}
