/*
 * Callbacks RestorePresenter uses to report restore results: item success or failure, per-category
 * totals, cancellation, completion and authentication errors.
 */
package app.restore2;

import app.core.BaseListener;

public interface RestoreCallback extends BaseListener {

    /**
     * Called when the run has been cleared after a stop.
     */
    void onCancelled();

    void onItemRestored(String type, String value, String desc);

    void onItemFailed(String type, String value, String desc, int errorCode, String errorText);

    /**
     * @param code Progress#getCodeの値
     */
    void onItemFailedWithCode(String type, String value, String desc,
                              int errorCode, String errorText, int code);

    void onProgressCounts(int contactVcfMax, int contactImageMax, int contactVideoMax,
                          int fileVcfMax, int fileImageMax, int fileVideoMax, int photoImageMax);

    void onFinished();

    /**
     * Follows onItemFailed when the failure carries a TaskException with code 205.
     */
    void onAuthError(int code, String message);
}
