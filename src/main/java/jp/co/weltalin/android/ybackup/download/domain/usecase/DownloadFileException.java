/*
 * Checked exception that wraps a download failure with an integer error code that the caller
 * supplies and can read back.
 */
package jp.co.weltalin.android.ybackup.download.domain.usecase;

public class DownloadFileException extends Exception {

    private int errorCode;

    public DownloadFileException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
