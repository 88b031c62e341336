/*
 * Maps rows of the vcf_files table to VcfFileEntry records through MediaFileDao, reading only the
 * shared media columns. findLatest adds a lookup of the most recently modified entry.
 */
package app.cache.db;

import android.database.Cursor;

import app.database.VcfFilesDatabase;
import app.database2.CursorHelper;

public class VcfFileDao extends MediaFileDao {
    /**
     * Passed unchanged as the projection argument of queryByStatusesWithLimit in findLatest.
     */
    private static final int[] projection = new int[]{22, 2, 12, 3, 23, 1, 52};

    public VcfFileDao() {
        super(VcfFilesDatabase.getInstance());
    }

    @Override
    protected String getTableName() {
        return "vcf_files";
    }

    @Override
    public VcfFileEntry fromCursor(Cursor cursor) {
        VcfFileEntry entry = new VcfFileEntry();
        entry.setId(CursorHelper.getLongOrDefault(cursor, "id", -1));
        entry.setPath(CursorHelper.getStringOrDefault(cursor, "path", ""));
        entry.setSize(CursorHelper.getLongOrDefault(cursor, "size", -1));
        entry.setModifiedTime(CursorHelper.getLongOrDefault(cursor, "modified_time", -1));
        entry.setSid(CursorHelper.getStringOrDefault(cursor, "sid", null));
        entry.setUniqId(CursorHelper.getStringOrDefault(cursor, "uniq_id", null));
        entry.setStatus(CursorHelper.getIntOrDefault(cursor, "status", -1));
        entry.setDigest(CursorHelper.getStringOrDefault(cursor, "digest", null));
        return entry;
    }

    @Override
    public VcfFileEntry findByPathAndTime(String path, long modifiedTime, long size) {
        return (VcfFileEntry) super.findByPathAndTime(path, modifiedTime, size);
    }

    /**
     * Sorts by modified_time descending and converts only the first row, so the newest entry is
     * returned. Returns null when there is no row. The cursor is closed even if fromCursor throws.
     */
    public VcfFileEntry findLatest() {
        Cursor cursor = null;

        VcfFileEntry entry;
        try {
            cursor = this.queryByStatusesWithLimit(null, projection, "modified_time DESC", 0, 1);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            entry = this.fromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return entry;
    }

    /**
     * Adds no fields, so its stored values are exactly those of MediaFileRecord.
     */
    public static class VcfFileEntry extends MediaFileDao.MediaFileRecord {
    }
}
