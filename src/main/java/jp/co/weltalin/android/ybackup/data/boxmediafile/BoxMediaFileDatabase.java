/*
 * Stores media records in SQLite, using the box_media_files and deleted_files tables reached
 * through MediaFilesDbHelper. Each write runs in a transaction that is marked successful only
 * after its last step; the finally block then ends it, which commits or rolls back everything
 * together. Trashing copies a row into deleted_files and deletes it from box_media_files, and
 * restoring does the reverse. Every write made through toContentValues sets delete_flag to 0, so
 * calling flagAllDeleted, then saveAll, then deleteFlagged keeps only the rows just saved.
 * readFiles turns cursor rows into BoxMediaFile objects for every read.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.media.db.MediaFilesDbHelper;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.SortOrder;

/**
 * DAO for box_media_files.
 */
public class BoxMediaFileDatabase implements BoxMediaFileDao {
    /**
     * Created on the first getInstance call; the Context passed to later calls is ignored.
     */
    private static BoxMediaFileDatabase instance = null;

    private MediaFilesDbHelper dbHelper;

    private BoxMediaFileDatabase(Context context) {
        Preconditions.checkNotNull(context);
        this.dbHelper = MediaFilesDbHelper.getInstance(context);
    }

    /**
     * Accepts null so finally blocks can call it even when the query threw before the cursor was
     * assigned.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Ends the transaction only if one is open; if setTransactionSuccessful was not reached,
     * ending it rolls back every change made inside it.
     */
    private void endTransaction(SQLiteDatabase db) {
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Uses DeletedFileContract names, which inherit the same strings, so the values fit
     * box_media_files too. The row id is not included, and delete_flag is always 0, so any insert,
     * update or restore through this clears a pending flag.
     */
    private ContentValues toContentValues(BoxMediaFile media) {
        ContentValues values = new ContentValues();
        values.put(DeletedFileContract.uniqId, media.getUniqId());
        values.put(DeletedFileContract.fileName, media.getFileName());
        values.put(DeletedFileContract.fileType, media.getFileType());
        values.put(DeletedFileContract.path, media.getPath());
        values.put(DeletedFileContract.size, media.getSize());
        values.put(DeletedFileContract.modifiedTime, media.getModifiedTime());
        values.put(DeletedFileContract.shootingTime, media.getShootingTime());
        values.put(DeletedFileContract.md5, media.getMd5());
        values.put(DeletedFileContract.deleteFlag, 0);
        values.put(DeletedFileContract.rect1280ThumbnailExistence,
                media.getRect1280ThumbnailExistence());
        values.put(DeletedFileContract.sid, media.getSid());
        return values;
    }

    /**
     * Same fields as toContentValues but without delete_flag, plus deleted_time set to the current
     * time in milliseconds.
     */
    private ContentValues toTrashContentValues(BoxMediaFile media) {
        ContentValues values = new ContentValues();
        values.put(DeletedFileContract.uniqId, media.getUniqId());
        values.put(DeletedFileContract.fileName, media.getFileName());
        values.put(DeletedFileContract.fileType, media.getFileType());
        values.put(DeletedFileContract.path, media.getPath());
        values.put(DeletedFileContract.size, media.getSize());
        values.put(DeletedFileContract.modifiedTime, media.getModifiedTime());
        values.put(DeletedFileContract.shootingTime, media.getShootingTime());
        values.put(DeletedFileContract.md5, media.getMd5());
        values.put(DeletedFileContract.rect1280ThumbnailExistence,
                media.getRect1280ThumbnailExistence());
        values.put(DeletedFileContract.sid, media.getSid());
        values.put(DeletedFileContract.deletedTime, System.currentTimeMillis());
        return values;
    }

    /**
     * Works on either table because both use the uniq_id column name; returns how many rows were
     * removed.
     */
    private int deleteByUniqId(SQLiteDatabase db, String table, String uniqId) {
        return db.delete(table, BoxMediaFileContract.uniqId + " = ?", new String[]{uniqId});
    }

    /**
     * The flag is passed as the string "1" and matched against delete_flag.
     */
    private void deleteFlaggedRows(SQLiteDatabase db) {
        db.delete(BoxMediaFileContract.TABLE, BoxMediaFileContract.deleteFlag + " = ?",
                new String[]{"1"});
    }

    public static BoxMediaFileDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BoxMediaFileDatabase(context);
        }
        return instance;
    }

    /**
     * With CONFLICT_IGNORE, a row that breaks a table constraint is skipped without an exception,
     * and the -1 result is not checked.
     */
    private void insertFile(SQLiteDatabase db, BoxMediaFile media) {
        db.insertWithOnConflict(BoxMediaFileContract.TABLE,
                null,
                toContentValues(media),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    private Cursor queryFiles(SQLiteDatabase db, String table, String[] columns, String selection,
                              String[] selectionArgs) {
        return db.query(table, columns, selection, selectionArgs, null, null, null);
    }

    private Cursor queryByUniqId(String uniqId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return queryFiles(db,
                BoxMediaFileContract.TABLE,
                BoxMediaFileContract.columns,
                BoxMediaFileContract.uniqId + " = ?",
                new String[]{uniqId});
    }

    /**
     * A null orderBy from SortOrder.NONE leaves the order undefined.
     */
    private Cursor queryWithOrder(String selection, String[] selectionArgs, SortOrder sortOrder) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query(BoxMediaFileContract.TABLE,
                BoxMediaFileContract.columns,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder.orderBy);
    }

    private Cursor queryByMd5(String md5) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return queryFiles(db,
                BoxMediaFileContract.TABLE,
                BoxMediaFileContract.columns,
                BoxMediaFileContract.md5 + " = ?",
                new String[]{md5});
    }

    /**
     * Returns the number of rows matched by unique id; saveAll treats 0 as "not stored yet" and
     * inserts instead.
     */
    private int updateFile(SQLiteDatabase db, BoxMediaFile media) {
        return db.update(BoxMediaFileContract.TABLE,
                toContentValues(media),
                BoxMediaFileContract.uniqId + " = ?",
                new String[]{media.getUniqId()});
    }

    /**
     * Read, copy and delete share one transaction, so a failure at any step leaves both tables as
     * they were. A missing row throws code 1, which passes out unchanged because only
     * SQLiteException is caught; a SQLiteException is wrapped with code 10.
     */
    @Override
    public void moveToTrash(String uniqId) throws BoxMediaFileException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = queryFiles(db,
                    BoxMediaFileContract.TABLE,
                    BoxMediaFileContract.columns,
                    BoxMediaFileContract.uniqId + " = ?",
                    new String[]{uniqId});
            // If several rows share the id, only the first is copied, but the delete below removes
            // all of them.
            List<BoxMediaFile> deleteTarget = readFiles(cursor);
            if (deleteTarget.isEmpty()) {
                throw new BoxMediaFileException(1, "delete target is not exist.");
            }

            // Replaces any trash row that conflicts with the new one, and throws instead of
            // returning -1 on failure, so the catch can wrap it.
            db.replaceOrThrow(DeletedFileContract.TABLE,
                    null,
                    toTrashContentValues(deleteTarget.get(0)));
            deleteByUniqId(db, BoxMediaFileContract.TABLE, uniqId);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new BoxMediaFileException(10, e);
        } finally {
            closeCursor(cursor);
            endTransaction(db);
        }
    }

    @Override
    public void deleteFlagged() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            deleteFlaggedRows(db);
            db.setTransactionSuccessful();
        } finally {
            endTransaction(db);
        }
    }

    /**
     * A null where clause sets delete_flag to 1 on every row.
     */
    @Override
    public void flagAllDeleted() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues clearCacheValues = new ContentValues(1);
            clearCacheValues.put(BoxMediaFileContract.deleteFlag, 1);
            db.update(BoxMediaFileContract.TABLE, clearCacheValues, null, null);
            db.setTransactionSuccessful();
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Both helper calls run in one transaction, which is marked successful only if both return
     * without throwing.
     */
    @Override
    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            dbHelper.recreateBoxMediaFiles(db);
            dbHelper.recreateDeletedFiles(db);
            db.setTransactionSuccessful();
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Mirror of moveToTrash: reads from deleted_files, writes through toContentValues so the
     * restored row has delete_flag 0, then removes the trash row. Missing row throws code 1; a
     * SQLiteException is wrapped with code 20.
     */
    @Override
    public void restoreFromTrash(String uniqId) throws BoxMediaFileException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            // columns2 also returns deleted_time, which readFiles ignores, so it is dropped on
            // restore.
            cursor = queryFiles(db,
                    DeletedFileContract.TABLE,
                    DeletedFileContract.columns2,
                    DeletedFileContract.uniqId + " = ?",
                    new String[]{uniqId});
            List<BoxMediaFile> restoreTarget = readFiles(cursor);
            if (restoreTarget.isEmpty()) {
                throw new BoxMediaFileException(1, "restore target is not exist.");
            }

            db.replaceOrThrow(BoxMediaFileContract.TABLE,
                    null,
                    toContentValues(restoreTarget.get(0)));
            deleteByUniqId(db, DeletedFileContract.TABLE, uniqId);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new BoxMediaFileException(20, e);
        } finally {
            closeCursor(cursor);
            endTransaction(db);
        }
    }

    @Override
    public void insert(BoxMediaFile media) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            insertFile(db, media);
            db.setTransactionSuccessful();
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Returns the number of rows changed, 0 when no row has the unique id.
     */
    @Override
    public int updateThumbnailExistence(String uniqId, boolean hasThumbnail) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(BoxMediaFileContract.rect1280ThumbnailExistence,
                    hasThumbnail ? 1 : 0);
            int updated = db.update(BoxMediaFileContract.TABLE,
                    contentValues,
                    BoxMediaFileContract.uniqId + " = ?",
                    new String[]{uniqId});
            db.setTransactionSuccessful();
            return updated;
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Returns only rows with a positive size and a file type of 1 or 2; rows flagged for deletion
     * but not yet swept are still included.
     */
    @Override
    public List<BoxMediaFile> getMediaFiles(SortOrder order) {
        String[] selectionArgs = {
                "0",
                Integer.toString(FileType.IMAGE.value),
                Integer.toString(FileType.VIDEO.value),
        };
        Cursor cursor = null;
        try {
            // Column names are literal here, so they must match the constants in
            // BoxMediaFileContract.
            cursor = queryWithOrder("size > ? AND file_type IN (?, ?)", selectionArgs, order);
            return readFiles(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns null when no row matches and the first row when several do.
     */
    @Override
    public BoxMediaFile findByUniqId(String uniqId) {
        Cursor cursor = null;
        try {
            cursor = queryByUniqId(uniqId);
            List<BoxMediaFile> list = readFiles(cursor);
            return list.isEmpty() ? null : list.get(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * @param filesAll list of filesAll.
     */
    @Override
    public void saveAll(List<BoxMediaFile> filesAll) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            if (DatabaseUtils.queryNumEntries(db, BoxMediaFileContract.TABLE) == 0) {
                for (BoxMediaFile media : filesAll) {
                    insertFile(db, media);
                }
            } else {
                for (BoxMediaFile media : filesAll) {
                    int updated = updateFile(db, media);
                    if (updated == 0) {
                        insertFile(db, media);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Several files can share a hash, so this returns a list, which is empty when none match.
     */
    @Override
    public List<BoxMediaFile> findByMd5(String md5) {
        Cursor cursor = null;
        try {
            cursor = queryByMd5(md5);
            return readFiles(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * get list of media file.
     *
     * @param cursor cursor
     * @return list of BoxMediaFile
     */
    List<BoxMediaFile> readFiles(Cursor cursor) {
        List<BoxMediaFile> result = new ArrayList<>();

        if (cursor == null || !cursor.moveToFirst()) {
            return result;
        }

        do {
            long id;
            String uniqId;
            String fileName;
            int fileType;
            String path;
            long size;
            long modifiedTime;
            long shootingTime;
            String md5;
            int rect1280ThumbnailExistence;
            String sid;

            id = cursor.getLong(cursor.getColumnIndexOrThrow(BoxMediaFileContract.id));
            uniqId = cursor.getString(cursor.getColumnIndexOrThrow(BoxMediaFileContract.uniqId));
            fileName = cursor.getString(cursor.getColumnIndexOrThrow(BoxMediaFileContract.fileName));
            fileType = cursor.getInt(cursor.getColumnIndexOrThrow(BoxMediaFileContract.fileType));
            path = cursor.getString(cursor.getColumnIndexOrThrow(BoxMediaFileContract.path));
            size = cursor.getLong(cursor.getColumnIndexOrThrow(BoxMediaFileContract.size));
            modifiedTime = cursor.getLong(cursor
                    .getColumnIndexOrThrow(BoxMediaFileContract.modifiedTime));
            shootingTime = cursor.getLong(cursor
                    .getColumnIndexOrThrow(BoxMediaFileContract.shootingTime));
            md5 = cursor.getString(cursor.getColumnIndexOrThrow(BoxMediaFileContract.md5));
            rect1280ThumbnailExistence = cursor
                    .getInt(cursor
                        .getColumnIndexOrThrow(BoxMediaFileContract.rect1280ThumbnailExistence));
            sid = cursor.getString(cursor
                    .getColumnIndexOrThrow(BoxMediaFileContract.sid));

            BoxMediaFile media = new BoxMediaFile();
            media.setId(id);
            media.setUniqId(uniqId);
            // Goes through setFileName so the live-photo flag is derived from the stored name; a
            // null file_name would throw here.
            media.setFileName(fileName);
            media.setFileType(fileType);
            media.setPath(path);
            media.setSize(size);
            media.setModifiedTime(modifiedTime);
            media.setShootingTime(shootingTime);
            media.setMd5(md5);
            media.setRect1280ThumbnailExistence(rect1280ThumbnailExistence);
            media.setSid(sid);
            result.add(media);
        } while (cursor.moveToNext());
        return result;
    }
}
