package app.cookie;

import kotlin.random.Random;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

public final class CookieExpiry {
    /**
     * For now=1000 the range bounds are 29800 and 44200 seconds.
     */
    public static long computeExpiry() {
        // Epoch seconds taken from the range 8 to 12 hours ahead
        long nowInterval = System.currentTimeMillis() / 1000L;
        return RangesKt.random(new LongRange(28800L + nowInterval, nowInterval + 43200L), Random.Default);
    }
}
