/*
 * Delivers a Glide failure and its url to the ErrorCallback held by an ImageLoadListener; it is
 * posted to the main-thread handler, so the callback runs after the requested delay.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import com.bumptech.glide.load.engine.GlideException;

class LoadFailureNotifier implements Runnable {
    final ImageLoadListener listener;
    final GlideException exception;

    LoadFailureNotifier(ImageLoadListener listener, GlideException exception) {
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        listener.errorCallback.onError(exception, listener.url);
    }
}
