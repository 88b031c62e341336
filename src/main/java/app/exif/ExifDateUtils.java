/*
 * Converts EXIF date strings to epoch milliseconds, preferring the GPS date and time read as UTC
 * and falling back to DateTime in a given zone. The result is -1 when the needed tags are absent
 * or unparsable. Formatters are cached per pattern and zone as ThreadLocal instances, because
 * SimpleDateFormat is not thread-safe. The synchronized getter guards the shared map.
 */
package app.exif;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;
import androidx.exifinterface.media.ExifInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ExifDateUtils {
    private static String EXIF_DATE_PATTERN = "yyyy:MM:dd HH:mm:ss";
    private static SimpleArrayMap<String, ThreadLocal<SimpleDateFormat>> formatCache = new SimpleArrayMap<>();

    public static long getDateTimeMillis(ExifInterface exif, TimeZone tz) {
        String d = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (TextUtils.isEmpty(d)) {
            return -1;
        }
        try {
            // DateTime carries no zone of its own, so tz decides which instant the wall-clock text
            // maps to.
            return getDateFormat(EXIF_DATE_PATTERN, tz).parse(d).getTime();
        } catch (ParseException e) {
            // nop
        }
        return -1;
    }

    public static long getGpsTimeMillis(ExifInterface exif) {
        String gpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        String gpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        if (TextUtils.isEmpty(gpsDate) || TextUtils.isEmpty(gpsTime)) {
            return -1;
        }
        try {
            // The GPS date and time are joined by one space and parsed with the same
            // colon-separated pattern, always in UTC.
            return getDateFormat(EXIF_DATE_PATTERN, TimeZone.getTimeZone("UTC")).parse(gpsDate + " " + gpsTime).getTime();
        } catch (ParseException e) {
            // nop
        }
        return -1;
    }

    public static String getModel(ExifInterface exif) {
        return exif.getAttribute(ExifInterface.TAG_MODEL);
    }

    public static long getTimeMillis(ExifInterface exifInterface) {
        // The device default zone applies only to the DateTime fallback. The GPS path always uses
        // UTC.
        return getBestTimeMillis(exifInterface, TimeZone.getDefault());
    }

    public static long getBestTimeMillis(ExifInterface exifInterface, TimeZone tz) {
        long t = getGpsTimeMillis(exifInterface);
        // A negative GPS result triggers the fallback, whether it is missing, unparsable or before
        // the epoch.
        if (t < 0) {
            t = getDateTimeMillis(exifInterface, tz);
        }
        return t;
    }

    private static synchronized SimpleDateFormat getDateFormat(final String pattern, final TimeZone zone) {
        // The key is the pattern with the zone ID appended, so each pattern and zone pair gets its
        // own ThreadLocal.
        String key = pattern + zone.getID();
        ThreadLocal<SimpleDateFormat> f = formatCache.get(key);
        if (f == null) {
            f = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    sdf.setTimeZone(zone);
                    return sdf;
                }
            };
            formatCache.put(key, f);
        }
        // Returns the calling thread's own formatter, created on first use in that thread with the
        // captured pattern and zone.
        return f.get();
    }
}
