/*
 * Reads a typed column value from a cursor by name, returning the caller's default when the cursor
 * has no column with that name.
 */
package app.database2;

import android.database.Cursor;

public final class CursorHelper {

    public static int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        // getColumnIndex returns -1 for an unknown column; a present column whose value is null is
        // still read by the cursor rather than falling back to the default.
        if (columnIndex != -1) {
            return cursor.getInt(columnIndex);
        }
        return defaultValue;
    }

    public static long getLongOrDefault(Cursor cursor, String columnName, long defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cursor.getLong(columnIndex);
        }
        return defaultValue;
    }

    public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cursor.getString(columnIndex);
        }
        return defaultValue;
    }
}
