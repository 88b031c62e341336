/*
 * Rounds a double to a decimal scale through BigDecimal.valueOf, which uses the shortest decimal
 * string, so 2.675 at scale 2 rounds half up to 2.68. DOWN and UP go toward and away from zero:
 * floorTo(-1.25, 1) is -1.2 and ceilTo(-1.21, 1) is -1.3. Zero, including -0.0, returns 0.0.
 */
package app.prefs;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DecimalRounding {
    public static double floorTo(double value, int scale) {
        BigDecimal d = BigDecimal.valueOf(value);

        if (d.compareTo(BigDecimal.ZERO) == 0) {
            return 0.0;
        } else {
            return d.setScale(scale, RoundingMode.DOWN).doubleValue();
        }
    }

    public static double roundHalfUp(double value, int scale) {
        BigDecimal d = BigDecimal.valueOf(value);

        if (d.compareTo(BigDecimal.ZERO) == 0) {
            return 0.0;
        } else {
            return d.setScale(scale, RoundingMode.HALF_UP).doubleValue();
        }
    }

    public static double ceilTo(double value, int scale) {
        BigDecimal d = BigDecimal.valueOf(value);

        if (d.compareTo(BigDecimal.ZERO) == 0) {
            return 0.0;
        } else {
            return d.setScale(scale, RoundingMode.UP).doubleValue();
        }
    }
}
