/*
 * Checked exception for media storage failures that carries an integer code, reported as the tag
 * "BMFE-" followed by the code, e.g. "BMFE-10". Within this package, 1 means the target row is
 * missing, 10 a failed move to trash and 20 a failed restore.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

import error.ErrorTagProvider;

public class BoxMediaFileException extends Exception implements ErrorTagProvider {
    private int errorCode;

    public BoxMediaFileException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorTag() {
        return "BMFE-" + errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public BoxMediaFileException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
