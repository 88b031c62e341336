/*
 * Checked exception carrying an integer error code, exposed as a tag of the form "BOE-" plus the
 * code; a cause wrapped without a code gets 99.
 */
package jp.co.weltalin.android.ybackup.data.boxobject;

import error.ErrorTagProvider;

public class BoxObjectException extends Exception implements ErrorTagProvider {

    private int errorCode;

    public BoxObjectException(int errorCode,Throwable th) {
        super(th);
        this.errorCode = errorCode;
    }

    public BoxObjectException(Throwable th) {
        this(99,th);
    }

    public BoxObjectException(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorTag() {
        return "BOE-" + errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
