/*
 * Exception raised by background tasks. It carries a numeric code and a category key derived from
 * that code by range. fromBoxException translates BoxException codes into task codes and falls
 * back on network state. getErrorTag uses the cause's tag when the cause provides one; otherwise
 * it builds TE-<key>-<code>.
 */
package jp.co.weltalin.android.ybackup.exceptions;

import android.content.Context;

import error.ErrorTagProvider;

import app.network.NetworkUtils;

public class TaskException extends Exception
implements ErrorTagProvider
{
    private int code;
    private String key;

    public TaskException()
    {
        this(99);
    }

    /**
     * Ranges are tested in order. For example, 404 lands in BOX and 307 in ACCOUNT. The default
     * code 99 falls in no range, so it gives UNKNOWN.
     */
    private String keyFor(int code)
    {
        if (2 <= code && code <= 6) {
            return "NETWORK";
        }
        if (91 <= code && code <= 95) {
            return "META";
        }
        if (201 <= code && code <= 205) {
            return "ACCOUNT";
        }
        if (301 <= code && code <= 304) {
            return "STORAGE";
        }
        if (code == 307 || code == 308) {
            return "ACCOUNT";
        }
        if (403 <= code && code <= 506) {
            return "BOX";
        }
        if (101 <= code && code <= 102) {
            return "USER";
        }
        if (code == 1001 || code == 700 || code == 82|| code == 83) {
            return "RESTORE";
        }
        return "UNKNOWN";
    }

    /**
     * Reads the raw code, which is the client error code for a BCE and the HTTP status for a BRE.
     * A BRE with status 404 matches none of the small codes and moves on to the network check.
     * Codes 7 and 5 build the exception without keeping the cause.
     */
    public static TaskException fromBoxException(Context context, final BoxException e)
    {
        int c = e.getCode();
        if (c == 10) {
            return new TaskException(201, e);
        }
        if (c == 11) {
            return new TaskException(203, e);
        }
        if (c == 6 || c == 12) {
            return new TaskException(204, e);
        }
        if (c == 7) {
            return new TaskException(101);
        }
        if (c == 3) {
            return new TaskException(2, e);
        }
        if (c == 5) {
            return new TaskException(3);
        }
        if (c == 8) {
            return new TaskException(6, e);
        }
        if (c == 9) {
            return new TaskException(405, e);
        }
        if (c == 13) {
            return new TaskException(406, e);
        }
        // When no code matched, a missing connection is reported as network code 2. Otherwise the
        // default code 99 is used with the cause kept.
        if (!NetworkUtils.isConnected(context)) {
            return new TaskException(2, e);
        }
        return new TaskException(e);
    }

    /**
     * Because the cause's tag takes priority, a task exception built from a BoxException reports
     * the BCE or BRE tag rather than its own TE tag.
     */
    @Override
    public String getErrorTag()
    {
        Throwable cause = getCause();
        if (cause instanceof ErrorTagProvider) {
            return ((ErrorTagProvider)cause).getErrorTag();
        }
        return "TE-" + key + "-" + code;
    }

    public int getCode()
    {
        return code;
    }

    public TaskException(int code)
    {
        super();
        this.code = code;
        key = keyFor(code);
    }

    public TaskException(int code, String message)
    {
        super(message);
        this.code = code;
        key = keyFor(code);
    }

    public TaskException(Exception e)
    {
        this(99, e);
    }

    public TaskException(int code, Exception e)
    {
        // The message is copied from the cause and may be null; the cause itself is still kept for
        // getErrorTag.
        super(e.getMessage(), e);
        this.code = code;
        key = keyFor(code);
    }

    public TaskException(int code, Throwable cause)
    {
        super(cause.getMessage(), cause);
        this.code = code;
        key = keyFor(code);
    }
}
