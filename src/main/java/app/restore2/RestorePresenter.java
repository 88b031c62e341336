/*
 * Bridges a RestoreController to two listeners. The constructor registers the presenter for
 * progress and completion, and the public methods forward start, pause, stop and cleanup to the
 * controller. Every progress record goes to the status callback first, and then selected (current,
 * total) pairs are translated into RestoreCallback events. Completion from the controller is
 * passed to the status callback as an abort.
 */
package app.restore2;

import android.os.Bundle;

import app.core.BasePresenter;

import app.provider2.MediaCounter;

import jp.co.weltalin.android.ybackup.exceptions.TaskException;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.Progress;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.RestoreController;

public class RestorePresenter implements BasePresenter,
        RestoreController.ProgressListener,
        RestoreController.CompletionListener {

    private final RestoreStatusCallback statusListener;
    private final RestoreCallback callback;
    private final RestoreController restoreModel;

    public RestorePresenter(RestoreStatusCallback statusListener,
                            RestoreCallback callback,
                            RestoreController restoreModel) {
        this.statusListener = statusListener;
        this.callback = callback;
        this.restoreModel = restoreModel;

        // Both listeners are set in the constructor, so events reach this presenter from the first
        // start call on, with no separate attach step.
        restoreModel.setProgressListener(this);
        restoreModel.setCompletionListener(this);
    }

    /**
     * @param e Progress#getErrorの値
     * @return Progress#getErrorが TaskException以外の場合 0
     */
    private int getErrorCode(Throwable e) {
        // Any non-TaskException error, including null, maps to 0, so the callbacks always receive
        // an int.
        int errorCode = 0;
        if (e instanceof TaskException) {
            TaskException te = (TaskException) e;
            errorCode = te.getCode();
        }
        return errorCode;
    }

    private String getErrorMessage(Throwable e) {
        String errorMessage = null;
        if (e != null) {
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }

    @Override
    public void onCompleted() {
        // Controller completion is reported as an abort. A normal finish arrives instead through
        // onProgress with the (12, 0) pair.
        statusListener.onRestoreAborted();
    }

    public void releaseModel() {
        restoreModel.cleanup();
    }

    public void setPaused(boolean paused) {
        restoreModel.handleResult(paused);
    }

    public void restoreState(Bundle extras, boolean filterIgnore) {
        restoreModel.start(extras, filterIgnore);
    }

    @Override
    public void onProgress(Progress progress) {
        statusListener.onProgress(progress);
        // (12, 0) finishes, (1, 6) reports one item, 4 gives counts, 7 clears after a stop and 2 reports a
        // failure. Any other pair only reaches statusListener.
        int step = progress.getCurrent();
        int count = progress.getTotal();
        if (step == 12 && count == 0) {
            callback.onFinished();
        } else if (step == 1 && count == 6) {
            // Code 1 goes to onItemRestored and code 0 is dropped. Any other value, say 3, goes to
            // onItemFailedWithCode with 3 as its last argument, beside the extracted error code
            // and message.
            int code = progress.getCode();
            if (code == 1) {
                callback.onItemRestored(
                        progress.getMessage(),
                        progress.getHint(),
                        progress.getDetail());
            } else if (code == 0) {
                // 何もしない
            } else {
                callback.onItemFailedWithCode(
                        progress.getMessage(),
                        progress.getHint(),
                        progress.getDetail(),
                        getErrorCode(progress.getError()),
                        getErrorMessage(progress.getError()),
                        progress.getCode());
            }
        } else if (step == 4){
            // All three counters are used without null checks, so a step-4 record must carry every
            // counter. Only the image count of the photo counter is passed on.
            MediaCounter contactMeterProxy = progress.getContactCounter();
            MediaCounter fileMeterProxy = progress.getFileCounter();
            MediaCounter photoMeterProxy = progress.getPhotoCounter();

            callback.onProgressCounts(
                    contactMeterProxy.getVcfCount(),
                    contactMeterProxy.getImageCount(),
                    contactMeterProxy.getVideoCount(),
                    fileMeterProxy.getVcfCount(),
                    fileMeterProxy.getImageCount(),
                    fileMeterProxy.getVideoCount(),
                    photoMeterProxy.getImageCount());
        } else if (step == 7) {
            callback.onCancelled();
        }
        else if (step == 2) {
            callback.onItemFailed(
                    progress.getMessage(),
                    progress.getHint(),
                    progress.getDetail(),
                    getErrorCode(progress.getError()),
                    getErrorMessage(progress.getError()));

            // A TaskException with code 205 also sends a token update request to the status
            // listener and then an auth error callback, after the generic failure has already been
            // reported.
            Throwable error = progress.getError();
            if (error instanceof TaskException) {
                final int errorCode = ((TaskException)error).getCode();
                if (errorCode == 205) {
                    statusListener.notifyForUpdateTokens();
                    callback.onAuthError(errorCode, error.getMessage());
                }
            }

        }
    }

    public void stop() {
        restoreModel.stop();
    }

}
