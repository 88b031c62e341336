/*
 * Maps a Throwable to an error-tag string for display or logging, and walks cause chains to find a
 * given exception type. getErrorCode checks only the object passed in, not its causes. To pick a
 * code from a wrapped exception, a caller would use findCause first and pass the result in.
 */
package app.exception;

import jp.co.weltalin.android.ybackup.backup.detail.domain.usecase.GetContentUriException;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.TaskException;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchBoxFileException;

public class ErrorCodeResolver {
    /**
     * The checks run in a fixed order, so if one listed type extends another, the first matching
     * branch supplies the tag. A null argument matches no instanceof test and returns the
     * unexpected code.
     */
    public static String getErrorCode(Throwable t) {
        String code;
        if (t instanceof TaskException) {
            code = ((TaskException)t).getErrorTag();
        } else if (t instanceof BoxException) {
            code = ((BoxException)t).getErrorTag();
        } else if (t instanceof YConnectException) {
            code = ((YConnectException)t).getErrorTag();
        } else if (t instanceof FetchBoxFileException) {
            code = ((FetchBoxFileException)t).getErrorTag();
        } else if (t instanceof BoxCacheException) {
            code = ((BoxCacheException)t).getErrorTag();
        } else if (t instanceof GetContentUriException) {
            code = ((GetContentUriException)t).getErrorTag();
        } else {
            code = unexpectedErrorCode();
        }
        return code;
    }

    /**
     * Recurses through getCause until it finds an instance of causeClass or the chain ends. For
     * example, a RuntimeException wrapping a BoxException returns the inner BoxException when
     * asked for BoxException.class. Returns null when nothing matches.
     */
    public static Throwable findCause(final Throwable throwable,
                                       final Class<? extends Throwable> causeClass) {
        if (throwable == null) {
            return null;
        } else if (causeClass.isInstance(throwable)) {
            return throwable;
        } else {
            return findCause(throwable.getCause(), causeClass);
        }
    }

    /**
     * Same walk as findCause, but returns only whether a match exists. A null throwable gives
     * false.
     */
    public static boolean hasCause(final Throwable throwable,
                                   final Class<? extends Throwable> causeClass) {
        if (throwable == null) {
            return false;
        } else if (causeClass.isInstance(throwable)) {
            return true;
        } else {
            return hasCause(throwable.getCause(), causeClass);
        }
    }

    private static String unexpectedErrorCode() {
        return "EX-UNEXPECTED";
    }
}
