/*
 * Reads the camera model and capture time from EXIF data in a file path or a stream, using
 * ExifDateUtils. A failure is stored in error instead of being thrown, which leaves model null and
 * timestamp at -1.
 */
package app.exif;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public class ExifData {
    private Exception error;
    private String model;
    private long timestamp = -1;

    ExifData() {}

    ExifData(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            model = ExifDateUtils.getModel(exif);
            timestamp = ExifDateUtils.getTimeMillis(exif);
        } catch (Exception e) {
            error = e;
        }
    }

    ExifData(InputStream in) {
        try {
            ExifInterface exif = new ExifInterface(in);
            model = ExifDateUtils.getModel(exif);
            timestamp = ExifDateUtils.getTimeMillis(exif);
        } catch (Exception e) {
            error = e;
        }
    }

    public String getModel() {
        return model;
    }

    public long getTimestampOr(long def) {
        // Any negative value falls back to def, while hasTimestamp treats only exactly -1 as
        // missing. A parsed time before the epoch makes hasTimestamp true, yet this still returns
        // def.
        return timestamp >= 0 ? timestamp: def;
    }

    public boolean hasTimestamp() {
        return timestamp != -1;
    }
}
