package jp.co.weltalin.android.ybackup.restore.status.domain.model;

import android.os.Bundle;

/**
 * 復元の操作. RestoreTaskImpl runs it; RestorePresenter drives it and listens.
 */
public interface RestoreController {

    interface ProgressListener {
        void onProgress(Progress progress);
    }

    interface CompletionListener {
        /**
         * Called once the backup summary has been read at the start of a fresh run.
         */
        void onCompleted();
    }

    /**
     * @param vcfOnly true restores only the contacts.
     */
    void start(Bundle param, boolean vcfOnly);

    void setProgressListener(ProgressListener callback);

    void setCompletionListener(CompletionListener callback);

    void cleanup();

    /**
     * Pauses (cancel false) or cancels the run.
     *
     * @return true when the run was stopped by this call.
     */
    boolean handleResult(boolean cancel);

    void stop();
}
