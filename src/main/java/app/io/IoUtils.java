package app.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams in finally blocks: a null stream is skipped and a failure to close is ignored.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored: the data was already read or written, or the stream is being abandoned
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }
}
