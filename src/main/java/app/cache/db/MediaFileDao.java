/*
 * Abstract SQLite data-access layer for media file rows. Subclasses supply the table name and the
 * cursor-to-record mapping, and every read and write gets its database from the shared
 * SQLiteOpenHelper. MediaFileRecord turns only its set fields into ContentValues, using -1 and
 * null sentinels or explicit flags to leave unset columns out, so inserts, replaces and updates
 * write just what was set. Status-based queries, counts and bulk status updates build an IN clause
 * of "?" placeholders with one bound argument per status. Writes run inside a transaction on the
 * writable database, and replace, update and the private screening-flag update are synchronized on
 * the instance.
 */
package app.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class MediaFileDao {

    /**
     * Source of the writable database for every query and write in this class; subclasses can
     * reach it as well.
     */
    protected SQLiteOpenHelper dbHelper;

    public MediaFileDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Mutable row holder. The value -1 or null marks a field that was never set, while sid, uniqId
     * and contentUri carry separate flags so that an explicit null can still be written.
     */
    public static class MediaFileRecord {
        private long id = -1;
        private String path = null;
        private long size = -1;
        private long modifiedTime = -1;
        private int status = -1;
        private String sid = null;
        private String uniqId = null;
        /**
         * These flags are raised by setSid, setUniqId and setContentUri, so a null passed there is
         * still written by toContentValues; for path and digest, null instead means skip the
         * column.
         */
        private boolean sidSet = false;
        private boolean uniqIdSet = false;
        private boolean contentUriSet = false;
        private String digest = null;
        private int screeningFlag = -1;
        private String contentUri = null;

        /**
         * Only set columns are added, so an update leaves the other columns untouched. For
         * example, a record given only setStatus(2) and setSid(null) yields {status=2, sid=null}.
         * The id is never included, so the database keeps or assigns the row key itself.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            putNullableString(cv, "path", path);
            putLongIfSet(cv, "size", size);
            putLongIfSet(cv, "modified_time", modifiedTime);
            putIntIfSet(cv, "status", status);
            putStringIfSet(cv, "sid", sid, sidSet);
            putStringIfSet(cv, "uniq_id", uniqId, uniqIdSet);
            putNullableString(cv, "digest", digest);
            putIntIfSet(cv, "screening_flag", screeningFlag);
            putStringIfSet(cv, "content_uri", contentUri, contentUriSet);
            return cv;
        }

        public String getDigest() {
            return digest;
        }

        public long getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public String getUniqId() {
            return uniqId;
        }

        /**
         * Writes the value even when it is null, as long as its flag is set.
         */
        protected void putStringIfSet(ContentValues cv, String key, String value, boolean set) {
            if (set) {
                cv.put(key, value);
            }
        }

        /**
         * -1 is the unset sentinel here, so status or screening_flag can never be written as -1
         * through a record.
         */
        protected void putIntIfSet(ContentValues cv, String key, int value) {
            if (value != -1) {
                cv.put(key, value);
            }
        }

        /**
         * Uses the same -1 sentinel for size and modified_time.
         */
        protected void putLongIfSet(ContentValues cv, String key, long value) {
            if (value != -1) {
                cv.put(key, value);
            }
        }

        /**
         * Null means unset here, so path and digest cannot be cleared to null through a record.
         */
        protected void putNullableString(ContentValues cv, String key, String value) {
            if (value != null) {
                cv.put(key, value);
            }
        }

        public void setContentUri(String contentUri) {
            this.contentUri = contentUri;
            this.contentUriSet = true;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setScreeningFlag(int flag) {
            this.screeningFlag = flag;
        }

        public void setSid(String sid) {
            this.sid = sid;
            this.sidSet = true;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUniqId(String uniqId) {
            this.uniqId = uniqId;
            this.uniqIdSet = true;
        }
    }

    /**
     * Subclasses map the current cursor row to a record; findById and findByPathAndTime call this
     * after moving the cursor to its first row.
     */
    public abstract MediaFileDao.MediaFileRecord fromCursor(Cursor c);

    /**
     * Every statement in this class targets the table named here.
     */
    protected abstract String getTableName();

    /**
     * Builds count question marks separated by commas, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * For example, ("status", 2) gives "status IN (?,?)". The arguments are bound separately, so
     * the values never enter the SQL text.
     */
    private String inClause(String columnName, int count) {
        return columnName + String.format(" IN (%s)", placeholders(count));
    }

    /**
     * Any exception from the update is swallowed and reported as 0 rows. The finally block still
     * ends the transaction, and because setTransactionSuccessful was not reached, the change rolls
     * back.
     */
    private synchronized int updateWithTransaction(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.update(getTableName(),
                values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            return 0;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Passing a null where clause applies the flag to every row of the table.
     */
    private void updateScreeningFlag(int flag) {
        ContentValues cv = new ContentValues(1);
        cv.put("screening_flag", flag);
        updateWithTransaction(cv, null, null);
    }

    /**
     * Moves rows whose status is in fromStatuses to the new status, but only rows whose
     * screening_flag is 1, as set by setScreeningFlag. The row count returned by
     * updateWithTransaction is discarded.
     */
    public void updateStatusFrom(int[] fromStatuses, int status) {
        ContentValues cv = new ContentValues(1);
        cv.put("status", status);
        int length = fromStatuses.length;
        String whereClause = inClause("status", length) + " AND screening_flag = ?";

        // One slot per status plus a final one for screening_flag = 1, e.g. 2 statuses give 3 args.
        String[] whereArgs = new String[length + 1];
        for (int i = 0; i < length; i++) {
            whereArgs[i] = String.valueOf(fromStatuses[i]);
        }
        whereArgs[length] = String.valueOf(1);
        updateWithTransaction(cv, whereClause, whereArgs);
    }

    /**
     * Unlike updateWithTransaction, an exception here propagates to the caller after the finally
     * block rolls the transaction back.
     */
    public int updateStatus(int fromStatus, int status) {
        int updated = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            updated = db.update(getTableName(), cv,
                    "status=?", new String[]{String.valueOf(fromStatus)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updated;
    }

    /**
     * Same as updateStatus but over several source statuses. For example, {1,3} to 5 runs "status
     * IN (?,?)" with the args "1" and "3". Exceptions propagate to the caller.
     */
    public int updateStatusIn(int[] fromStatus, int status) {
        int updated = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            int length = fromStatus.length;
            String whereClause = inClause("status", length);
            String[] whereArgs = new String[length];
            for (int i = 0; i < length; i++) {
                whereArgs[i] = String.valueOf(fromStatus[i]);
            }
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            updated = db.update(getTableName(), cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updated;
    }

    /**
     * Clears screening_flag to 0 on every row.
     */
    public void resetScreeningFlag() {
        updateScreeningFlag(0);
    }

    public int countByStatus(int status) {
        return countByStatuses(new int[]{status});
    }

    /**
     * Selects count(*) through queryByStatuses and reads the single result column. The cursor is
     * closed in finally, and 0 is returned when the cursor is null or has no row.
     */
    public int countByStatuses(int[] statuses) {
        Cursor c = queryByStatuses(new String[]{"count(*)"}, statuses, null);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Sums the size column over the rows in the given statuses through the same IN query. Returns
     * 0 when the cursor is null or empty.
     */
    public long sumSizeByStatuses(int[] statuses) {
        Cursor c = queryByStatuses(new String[]{String.format("sum(%s)", "size")}, statuses, null);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Returns the first matching row mapped by fromCursor, or null when no row matches; the cursor
     * is closed in finally before the method returns.
     */
    public MediaFileRecord findById(long id) {
        Cursor c = query(null, "id = ?", new String[]{String.valueOf(id)});
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * A row matches only if path, modified_time and size are all equal. If several rows match, the
     * first row of the cursor is used.
     */
    public MediaFileRecord findByPathAndTime(String path, long modifiedTime, long size) {
        Cursor c = query(null, "path = ? AND modified_time = ? AND size = ?",
                new String[]{path, String.valueOf(modifiedTime), String.valueOf(size)});
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Marks every row with screening_flag 1, which updateStatusFrom requires before it changes a
     * row.
     */
    public void setScreeningFlag() {
        updateScreeningFlag(1);
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs) {
        return queryWithLimit(columns, selection, selectionArgs, null, -1, -1);
    }

    /**
     * A LIMIT is added only when offset is at least 0 and count is above 0. For example, offset 20
     * and count 10 give "20, 10", which skips 20 rows and returns 10. The -1 defaults used by the
     * shorter overloads mean no limit. The returned cursor belongs to the caller, who must close
     * it.
     */
    public Cursor queryWithLimit(String[] columns, String selection, String[] selectionArgs,
                                String orderBy, int offset, int count) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String limit = null;
        if (offset >= 0 && count > 0) {
            limit = String.format("%d, %d", offset, count);
        }

        try {
            db.beginTransaction();
            return db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
        } finally {
            db.endTransaction();
        }
    }

    public Cursor queryByStatus(String[] columns, int status, String orderBy) {
        return queryByStatusWithLimit(columns, status, orderBy, -1, -1);
    }

    public Cursor queryByStatusWithLimit(String[] columns, int status, String orderBy, int offset, int count) {
        return queryWithLimit(columns, "status = ?", new String[]{String.valueOf(status)},
                orderBy, offset, count);
    }

    public Cursor queryByStatuses(String[] columns, int[] statuses, String orderBy) {
        return queryByStatusesWithLimit(columns, statuses, orderBy, -1, -1);
    }

    /**
     * Binds each status as a string argument in array order, e.g. {2,4} gives "status IN (?,?)"
     * with the args "2" and "4".
     */
    public Cursor queryByStatusesWithLimit(String[] columns, int[] statuses, String orderBy, int offset, int count) {
        int length = statuses.length;
        String whereClause = inClause("status", length);
        String[] whereArgs = new String[length];
        for (int i = 0; i < length; i++) {
            whereArgs[i] = String.valueOf(statuses[i]);
        }
        return queryWithLimit(columns, whereClause, whereArgs, orderBy, offset, count);
    }

    public Cursor queryByUniqId(String[] columns, String uniqId, String orderBy) {
        return queryByUniqIdWithLimit(columns, uniqId, orderBy, -1, -1);
    }

    /**
     * Matches uniq_id exactly, with the id bound as the only argument.
     */
    public Cursor queryByUniqIdWithLimit(String[] columns, String uniqId, String orderBy, int offset, int count) {
        return queryWithLimit(columns, "uniq_id = ?", new String[]{uniqId}, orderBy, offset, count);
    }

    /**
     * The row id from SQLiteDatabase.insert, which is -1 on failure, is written back into the
     * record and also returned.
     */
    public long insert(MediaFileDao.MediaFileRecord record) {
        long id;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            id = db.insert(getTableName(), null, record.toContentValues());
            record.setId(id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Uses SQLite REPLACE, so a row that conflicts on a unique constraint is deleted and a new row
     * is inserted. The new row id is stored in the record.
     */
    public synchronized long replace(MediaFileRecord record) {
        long rowId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            rowId = db.replace(getTableName(), null, record.toContentValues());
            record.setId(rowId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowId;
    }

    /**
     * Matches rows by the record's id, so the record needs an id from insert, replace or setId;
     * with the default -1, no row matches and 0 is returned. Only set fields are written.
     */
    public synchronized int update(MediaFileRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long count;
        try {
            count = db.update(getTableName(), record.toContentValues(), "id=?", new String[]{String.valueOf(record.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return (int) count;
    }
}
