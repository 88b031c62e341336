/*
 * Posted by VideoLoadListener after its delay; running it passes the stored Glide failure and file
 * id to the listener's error callback.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import com.bumptech.glide.load.engine.GlideException;

class RetryLoadRunnable implements Runnable {
    final VideoLoadListener videoLoadListener;
    final GlideException exception;

    RetryLoadRunnable(VideoLoadListener videoLoadListener, GlideException exception) {
        this.videoLoadListener = videoLoadListener;
        this.exception = exception;
    }

    @Override
    public void run() {
        videoLoadListener.errorCallback.onError(exception, videoLoadListener.file_id);
    }
}
