/*
 * Carries a Glide load failure to the listener's error callback, together with the listener's file
 * path and adapter position, when the handler runs it.
 */
package app.ui;

import com.bumptech.glide.load.engine.GlideException;

class FailureRunnable implements Runnable {
    final ThumbLoadListener listener;
    final GlideException exception;

    FailureRunnable(ThumbLoadListener listener, GlideException exception) {
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        listener.errorCallback.onError(exception, listener.filePath, listener.position);
    }
}
