/*
 * Stores and reads BackupItem rows in the cache_files table, converting through
 * BackupItem.fromCursor and toContentValues. Each write runs in its own transaction and commits
 * only after its statement succeeds, so a thrown exception leaves nothing applied. Errors are
 * swallowed and reported through return values: null from the finders, -1 from insert and update,
 * false from delete. List reads go through queryCursor, and findAll and findByValidity sort by
 * modify, newest first.
 */
package app.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.backup.model.BackupItem;
import app.database.BackupCacheDatabase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CacheFileDao {
    private static final String TABLE_NAME = "cache_files";
    protected BackupCacheDatabase dbHelper;

    public CacheFileDao(BackupCacheDatabase dbHelper) {
        this.dbHelper = dbHelper;
    }

    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    }

    public boolean deleteByParentId(String parentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            db.beginTransaction();
            String where = "parent_unique_id=?";
            int rows = db.delete(TABLE_NAME, where, new String[]{parentId});
            // Commits when at least one row matched. Zero matches roll the delete
            // back and return false.
            result = rows >= 1;
            if (result) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Returns the first row whose device_name matches, or null when none matches, the cursor is
     * null or reading throws. No success mark is ever set, so the transaction always ends as a
     * rollback, which changes nothing for a read.
     */
    public BackupItem findByDeviceName(String deviceName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.query(TABLE_NAME, null, "device_name = ? ", new String[]{deviceName}, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                BackupItem item = BackupItem.fromCursor(cursor);
                return item;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
    }

    /**
     * An empty list means no rows matched, while null means the cursor could not be obtained or a
     * conversion threw, so callers must check both. The cursor is closed on every path.
     */
    public List<BackupItem> queryFiles(String selection, String[] args, String orderBy) {
        Cursor cursor = null;
        List<BackupItem> list = new ArrayList<>();
        try {
            cursor = queryCursor(selection, args, orderBy);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                BackupItem entry = BackupItem.fromCursor(cursor);
                list.add(entry);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public List<BackupItem> findAll() {
        return queryFiles(null, null, "modify DESC");
    }

    /**
     * Same loop as queryFiles, but filtered by is_valid; for example, true selects rows where
     * is_valid is 1.
     */
    public List<BackupItem> findByValidity(boolean isValid) {
        Cursor cursor = null;
        List<BackupItem> list = new ArrayList<>();
        try {
            cursor = queryValidityCursor(isValid);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                BackupItem entry = BackupItem.fromCursor(cursor);
                list.add(entry);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * On success the new row id is both returned and written into backupItem.
     * SQLiteDatabase.insert reports a failed insert as -1, which is then stored as the id too. If
     * the insert throws, the item's id is not set and -1 is returned.
     */
    public long insertFile(BackupItem backupItem) {
        long result = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            result = db.insert(TABLE_NAME, null, backupItem.toContentValues());
            backupItem.setId(result);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * The caller receives an open cursor and must close it; null means the query threw. A null
     * selection matches every row.
     */
    public Cursor queryCursor(String selection, String[] args, String orderBy) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            cursor = db.query(TABLE_NAME, null, selection, args, null, null, orderBy);
        } catch (Exception e) {
            return null;
        } finally {
            if (db != null) {
                db.endTransaction();
            }

        }
        return cursor;
    }

    /**
     * Selection arguments are bound as strings, so the flag becomes "1" or "0". The result may be
     * null, as in queryCursor.
     */
    public Cursor queryValidityCursor(boolean isValid) {
        Cursor cursor = null;
        String isValidStr = "is_valid = ?";
        int state = isValid ? 1 : 0;
        String[] strings = new String[]{String.valueOf(state)};
        try {
            cursor = queryCursor(isValidStr, strings, "modify DESC");
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Drops and recreates the table in one transaction, deleting every cached row. If
     * createCacheTable throws, the drop is rolled back as well.
     */
    public void resetTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            dropTable(db);
            dbHelper.createCacheTable(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * Synchronized on this instance, so callers sharing it update one at a time. Returns the
     * number of rows changed, 0 when no unique_id matches, or -1 if the update threw.
     */
    public synchronized int updateByUniqueId(ContentValues values, String uniqueId) {
        int row = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            String where = "unique_id=?";
            row = db.update(TABLE_NAME, values, where, new String[]{uniqueId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            row = -1;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return row;
    }
}
