/*
 * Converts between ISO 8601 strings and Date objects using SimpleDateFormat. The parse side
 * accepts second precision with a zone offset and returns null for empty or unparsable text. The
 * format side writes milliseconds and an offset in the given time zone.
 */
package parsing;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class Iso8601Utils {

    public static String normalizeZuluSuffix(String iso) {
        // Only a Z at the very end is rewritten, so "10:00:00Z" becomes "10:00:00+00:00".
        return iso.replaceAll("Z$", "+00:00");
    }

    public static Date parseIso8601(String iso) {

        if (TextUtils.isEmpty(iso)) {
            return null;
        }

        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        try {
            return format0.parse(iso);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatIso8601(Date date, TimeZone timeZone) {
        String formatWithTimeZone = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
        return formatWithPattern(date, timeZone, formatWithTimeZone);
    }

    private static String formatWithPattern(Date date, final TimeZone timeZone, final String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }
}
