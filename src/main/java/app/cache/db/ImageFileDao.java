/*
 * Maps rows of the image_files table to ImageFileEntry records on top of MediaFileDao, supplying
 * the table name, the row conversion and a thumbnail upload counter. fromCursor fills the shared
 * media fields plus album name, thumbnail upload count and upload time, and
 * ImageFileEntry.toContentValues writes those three back alongside the parent's values. The
 * counter is read through findById and raised by an increment done in SQL.
 */
package app.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.ImageFilesDatabase;
import app.database2.CursorHelper;

public class ImageFileDao extends MediaFileDao {
    public ImageFileDao() {
        super(ImageFilesDatabase.getInstance());
    }

    @Override
    protected String getTableName() {
        return "image_files";
    }

    /**
     * Reads each column by name, passing CursorHelper fallbacks of -1 for numbers, an empty string
     * for path and null for other strings. The cursor must already sit on a row.
     */
    @Override
    public ImageFileEntry fromCursor(Cursor cursor) {
        ImageFileEntry entry = new ImageFileEntry();
        entry.setId(CursorHelper.getLongOrDefault(cursor, "id", -1));
        entry.setPath(CursorHelper.getStringOrDefault(cursor, "path", ""));
        entry.setSize(CursorHelper.getLongOrDefault(cursor, "size", -1));
        entry.setModifiedTime(CursorHelper.getLongOrDefault(cursor, "modified_time", -1));
        entry.setSid(CursorHelper.getStringOrDefault(cursor, "sid", null));
        entry.setUniqId(CursorHelper.getStringOrDefault(cursor, "uniq_id", null));
        entry.setStatus(CursorHelper.getIntOrDefault(cursor, "status", -1));
        entry.setAlbumName(CursorHelper.getStringOrDefault(cursor, "album_name", null));
        entry.setDigest(CursorHelper.getStringOrDefault(cursor, "digest", null));
        entry.setScreeningFlag(CursorHelper.getIntOrDefault(cursor, "screening_flag", -1));
        entry.setThumbnailUploadCount(CursorHelper.getIntOrDefault(cursor, "thumbnail_upload_count", -1));
        entry.setContentUri(CursorHelper.getStringOrDefault(cursor, "content_uri", null));
        entry.setUploadTime(CursorHelper.getLongOrDefault(cursor, "upload_time", -1));
        return entry;
    }

    /**
     * Narrows the return type with a cast. A null result passes through, but a record of any other
     * type would throw ClassCastException.
     */
    @Override
    public ImageFileEntry findByPathAndTime(String path, long modifiedTime, long size) {
        return (ImageFileEntry) super.findByPathAndTime(path, modifiedTime, size);
    }

    /**
     * Returns 0 when no row has this id or the record is another type. A stored row can still
     * report -1 through the fromCursor fallback.
     */
    public int getThumbnailUploadCount(long rowId) {
        MediaFileRecord mediaFileRecord = this.findById(rowId);
        if (mediaFileRecord != null && mediaFileRecord instanceof ImageFileEntry) {
            ImageFileEntry imageFileRecord = (ImageFileEntry) mediaFileRecord;
            return imageFileRecord.getThumbnailUploadCount();
        }

        return 0;
    }

    public void incrementThumbnailUploadCount(long rowId) {
        // There is no catch block, so exceptions reach the caller. The finally block still closes
        // the cursor and ends the transaction if one is open.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = null;

        try {
            db.beginTransaction();
            // The new value is computed from the stored one in a single statement; for example, a
            // stored count of 2 becomes 3.
            String query = String.format("UPDATE %1$s SET %2$s = %2$s + 1 WHERE %3$s = ?",
                    "image_files", "thumbnail_upload_count", "id");
            // rawQuery only prepares the statement. The moveToFirst below steps the cursor, which
            // is what runs the UPDATE, so without it the count would not change.
            cursor = db.rawQuery(query, new String[]{String.valueOf(rowId)});
            if (cursor != null) {
                cursor.moveToFirst();
            }

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public static class ImageFileEntry extends MediaFileRecord {
        private String albumName;
        /**
         * Starts at -1, the same fallback fromCursor uses, and that value is what putIntIfSet
         * receives for a count that was never assigned.
         */
        private int thumbnailUploadCount = -1;
        private long uploadTime = -1;

        @Override
        public ContentValues toContentValues() {
            ContentValues values = super.toContentValues();
            putNullableString(values, "album_name", this.albumName);
            putIntIfSet(values, "thumbnail_upload_count", this.thumbnailUploadCount);
            putLongIfSet(values, "upload_time", this.uploadTime);

            return values;
        }

        public int getThumbnailUploadCount() {
            return this.thumbnailUploadCount;
        }

        public void setAlbumName(String albumName) {
            this.albumName = albumName;
        }

        public void setThumbnailUploadCount(int thumbnailUploadCount) {
            this.thumbnailUploadCount = thumbnailUploadCount;
        }

        public void setUploadTime(long uploadTime) {
            this.uploadTime = uploadTime;
        }
    }
}
