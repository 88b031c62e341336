/*
 * Writes the header when constructed, then one tab-joined line per writeRow call. Values are
 * written as they are, so TsvReader's split on tabs lines up only when values contain no tab or
 * line break.
 */
package app.backup2;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TsvWriter implements Closeable {
    private BufferedWriter writer;

    public TsvWriter(File file, String[] header) throws IOException {
        writer = new BufferedWriter(new FileWriter(file));
        writer.write(TextUtils.join("\t", header));
        writer.newLine();
    }

    public void writeRow(String[] row) throws IOException {
        writer.write(TextUtils.join("\t", row));
        writer.newLine();
    }

    @Override
    public void close() throws IOException {
        // The output is buffered, so rows are not guaranteed to be in the file until close.
        writer.close();
    }
}
