/*
 * Checked exception for a failed box file fetch. It carries an integer error code that the use
 * cases set and that subclasses turn into an error tag.
 */
package jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase;

import error.ErrorTagProvider;

public class FetchBoxFileException extends Exception implements ErrorTagProvider {

    protected final int errorCode;

    public FetchBoxFileException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public FetchBoxFileException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorTag() {
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isDuplicate() {
        return errorCode == 2;
    }

    /**
     * True only for codes 3 and 4, which the fetch use cases produce from storage error codes 7 to
     * 9 and 99.
     */
    public boolean isUnrecoverable() {
        return errorCode == 3 || errorCode == 4;
    }
}
