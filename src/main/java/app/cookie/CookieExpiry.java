package app.cookie;

import kotlin.ranges.LongRange;

public final class CookieExpiry {
    /**
     * For now=1000 the range bounds are 29800 and 44200 seconds.
     */
    public static long computeExpiry() {
        // Epoch seconds taken from the range 8 to 12 hours ahead
        long nowInterval = System.currentTimeMillis() / 1000L;
        return ((Number) r8.o_2.Q(r8.o_2.e(new LongRange(28800L + nowInterval, nowInterval + 43200L)))).longValue();
    }
}
