/*
 * Wraps a cache-layer exception and sorts it by type into a numeric code, which becomes an error
 * tag of the form BCCH-<code>. The code is fixed once, in the constructor.
 */
package jp.co.weltalin.android.ybackup.exceptions;

import error.ErrorTagProvider;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class BoxCacheException extends Exception
implements ErrorTagProvider
{
    private int code;

    public BoxCacheException(Exception e)
    {
        super(e);
        code = codeOf(e);
    }

    /**
     * The checks run in order and the first match wins. Any other exception type yields 0, so a
     * RuntimeException gives the tag BCCH-0.
     */
    private int codeOf(Exception e)
    {
        if (e instanceof JSONException) {
            return 101;
        }
        if (e instanceof IOException) {
            return 100;
        }
        if (e instanceof InterruptedException) {
            return 200;
        }
        if (e instanceof ExecutionException) {
            return 201;
        }
        if (e instanceof TimeoutException) {
            return 202;
        }
        return 0;
    }

    @Override
    public String getErrorTag() {
        return "BCCH-" + code;
    }

    public int getCode()
    {
        return code;
    }
}
