/*
 * Copies a raw resource's bytes into memory in 4096-byte reads and decodes them as UTF-8;
 * try-with-resources closes the stream whether reading succeeds or fails.
 */
package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a raw resource (an HTML page of the login SDK) as UTF-8 text.
 */
final class RawHtml {

    private RawHtml() {
    }

    static String read(Context context, int rawId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding after the last read keeps characters split across two reads intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
