/*
 * Reads a tab-separated file line by line. The constructor consumes the first line as the header,
 * and later rows are looked up by column name through it. Callers pull rows with readRow until it
 * returns null, then close.
 */
package app.backup2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class TsvReader implements Closeable {
    private BufferedReader reader;
    private ArrayList<String> header;

    public TsvReader(File file) throws IOException {
        reader = new BufferedReader(new FileReader(file));
        // An empty file yields an empty header, so every later getColumn call returns null.
        String[] row = readRow();

        header = new ArrayList<String>();
        if (row != null) {
            for (String column : row) {
                header.add(column);
            }
        }
    }

    public String getFileName(String[] row) {
        return getColumn(row, "file_name");
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public ArrayList<String> getAlbumNames(String[] row) {
        ArrayList<String> albumNames = new ArrayList<String>();
        String value = getColumn(row, "album_name");
        if (value != null) {
            // Splits on commas and drops empty pieces: "a,,b" gives [a, b]. A missing column gives
            // an empty list.
            for (String name : value.split(",")) {
                if (!TextUtils.isEmpty(name)) {
                    albumNames.add(name);
                }
            }
        }
        return albumNames;
    }

    public String getUniqId(String[] row) {
        return getColumn(row, "uniq_id");
    }

    public String getColumn(String[] row, String key) {
        int column = header.indexOf(key);
        // A row shorter than the header returns null for the missing columns instead of throwing.
        if (column < 0 || column >= row.length) {
            return null;
        }
        return row[column];
    }

    public String[] readRow() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }

        // String.split drops trailing empty strings, so a row ending in empty fields is shorter,
        // and getColumn's length check turns those fields into null.
        return line.split("\t");
    }
}
