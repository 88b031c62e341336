/*
 * Gives each thread its own SimpleDateFormat per pattern. A synchronized static map holds one
 * ThreadLocal per pattern, created on the first request, and each thread's first get builds its
 * own formatter for that pattern.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * スレッドセーフな SimpleDateFormat を提供する
 */
public final class DateFormatCache {

    private static HashMap<String, ThreadLocal<SimpleDateFormat>> formatters = new HashMap<>();

    public static synchronized SimpleDateFormat getFormatter(final String pattern) {
        ThreadLocal<SimpleDateFormat> local = formatters.get(pattern);
        if (local == null) {
            local = new ThreadLocal<SimpleDateFormat>() {

                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(pattern);
                }

            };
            formatters.put(pattern, local);
        }
        return local.get();
    }

}
