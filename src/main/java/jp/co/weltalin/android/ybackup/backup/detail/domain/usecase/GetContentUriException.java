/*
 * Wraps a failure from getting a content URI and gives it a short error tag built from the wrapped
 * exception's type, so callers can report a compact code instead of the full cause.
 */
package jp.co.weltalin.android.ybackup.backup.detail.domain.usecase;

import error.ErrorTagProvider;

import java.io.FileNotFoundException;

public class GetContentUriException extends Exception implements ErrorTagProvider {
    private int errorCode = 0;

    public GetContentUriException(Exception cause) {
        super(cause);
        this.errorCode = toErrorCode(cause);
    }

    /**
     * Checks run in order, and a cause that matches none of them, including null, maps to 0, which
     * gives the tag GCU-0.
     */
    private int toErrorCode(Exception cause) {
        if (cause instanceof SecurityException) return 100;
        if (cause instanceof IllegalArgumentException) return 200;
        if (cause instanceof FileNotFoundException) return 300;
        return 0;
    }

    @Override
    public String getErrorTag() {
        return "GCU-" + errorCode;
    }
}
