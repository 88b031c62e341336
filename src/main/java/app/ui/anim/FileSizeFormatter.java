/*
 * Formats a byte count as a one-decimal string in 1024-based KB, MB, GB or TB, and throws for a
 * negative size.
 */
package app.ui.anim;

import java.math.BigDecimal;

public class FileSizeFormatter {
    public static String formatSize(long size) {
        if(size < 0L) {
            throw new IllegalArgumentException("Negative size is invalid.");
        } else if((float)size < 1048576.0F) {
            float kbSize = ((float)size / 1024.0F);
            BigDecimal kbFloat = new BigDecimal(kbSize);
            // Examples: 0 gives "0.0 KB". 50 bytes is 0.0488 KB, which rounds up to 0.05; that is
            // below 0.1, so the result is "0.1 KB". 512 bytes gives "0.5 KB". Rounding modes 0 and
            // 4 are ROUND_UP and ROUND_HALF_UP. The output uses the default locale's decimal mark.
            return size == 0L?"0.0 KB":(kbFloat.setScale(2, 0).doubleValue() < 0.1D?"0.1 KB":String.format("%.1f KB", new Object[]{Double.valueOf(kbFloat.setScale(1, 4).doubleValue())}));
        } else {
            // Example: 1572864 / 1048576 = 1.5, which gives "1.5 MB".
            return (float)size < 1.07374182E9F?String.format("%.1f MB", new Object[]{Float.valueOf((float)size / 1048576.0F)}):((float)size < 1.099511628E12F?String.format("%.1f GB", new Object[]{Float.valueOf((float)size / 1.07374182E9F)}):String.format("%.1f TB", new Object[]{Float.valueOf((float)size / 1.099511628E12F)}));
        }
    }
}
