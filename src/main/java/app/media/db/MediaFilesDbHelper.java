/*
 * Creates and upgrades a SQLite database at schema version 4 with two tables that share the same
 * file-record columns: box_media_files, which adds a delete_flag column, and deleted_files, which
 * adds a required deleted_time column. Callers share one helper obtained from getInstance.
 * onCreate and onUpgrade build each table through a create-tables method that runs CREATE TABLE
 * before that table's indexes, because CREATE INDEX fails on a missing table. The recreate methods
 * drop a table and rebuild it with its indexes, which loses its rows.
 */
package app.media.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaFilesDbHelper extends SQLiteOpenHelper {
    /**
     * The single shared helper, created lazily by getInstance while holding the class lock.
     */
    private static MediaFilesDbHelper instance;

    private MediaFilesDbHelper(Context context) {
        // SQLiteOpenHelper compares version 4 with the number stored in the database file to
        // choose between onCreate and onUpgrade. Raising it makes onUpgrade run with the old
        // number.
        super(context, "BoxMediaFilesDB", null, 4);
    }

    private void createDeletedTimeIndex(SQLiteDatabase db) {
        String sql = String.format("CREATE INDEX %s ON %s (%s)", new Object[]{"idx_deleted_files_deleted_time", "deleted_files", "deleted_time"});
        db.execSQL(sql);
    }

    private void createBoxMediaUniqIdIndex(SQLiteDatabase db) {
        // This is a unique index, so inserting a second row with the same uniq_id into
        // box_media_files fails with a constraint error.
        String sql = String.format("CREATE UNIQUE INDEX %s ON %s (%s)", new Object[]{"idx_box_media_files_uniq_id", "box_media_files", "uniq_id"});
        db.execSQL(sql);
    }

    private void createDeletedUniqIdIndex(SQLiteDatabase db) {
        // Uniqueness holds within deleted_files only and is separate from box_media_files, so the
        // same uniq_id may exist in both tables.
        String sql = String.format("CREATE UNIQUE INDEX %s ON %s (%s)", new Object[]{"idx_deleted_files_uniq_id", "deleted_files", "uniq_id"});
        db.execSQL(sql);
    }

    private void dropBoxMediaFilesTable(SQLiteDatabase db) {
        // IF EXISTS lets this run even when the table was never created. SQLite drops a table's
        // indexes along with it, so the index names are free again for createBoxMediaTables.
        String sql = String.format("DROP TABLE IF EXISTS %s;", new Object[]{"box_media_files"});
        db.execSQL(sql);
    }

    private void dropDeletedFilesTable(SQLiteDatabase db) {
        String sql = String.format("DROP TABLE IF EXISTS %s;", new Object[]{"deleted_files"});
        db.execSQL(sql);
    }

    public static synchronized MediaFilesDbHelper getInstance(Context context) {
        if(instance == null) {
            // The helper keeps the application context rather than the caller's, so this
            // long-lived singleton does not hold on to an Activity.
            instance = new MediaFilesDbHelper(context.getApplicationContext());
        }

        return instance;
    }

    private void createBoxMediaFilesTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + "box_media_files" + " (";
        // Of the shared file columns, only shooting_time may be NULL. SQLite assigns id when an
        // insert leaves it out.
        sql = sql + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT," + " %s TEXT NOT NULL," + " %s TEXT NOT NULL," + " %s INTEGER NOT NULL," + " %s TEXT NOT NULL," + " %s INTEGER NOT NULL," + " %s INTEGER NOT NULL," + " %s INTEGER," + " %s TEXT NOT NULL,", new Object[]{"id", "uniq_id", "file_name", "file_type", "path", "size", "modified_time", "shooting_time", "md5"});
        // Rows inserted without delete_flag get 0.
        sql = sql + String.format(" %s INTEGER DEFAULT 0,", new Object[]{"delete_flag"});
        sql = sql + String.format(" %s INTEGER,", new Object[]{"rect1280_thumbnail_existence"});
        sql = sql + String.format(" %s TEXT NOT NULL", new Object[]{"sid"});
        sql = sql + ");";
        db.execSQL(sql);
    }

    private void createBoxMediaTables(SQLiteDatabase db) {
        // The table is created before its indexes, since each CREATE INDEX needs the table to
        // exist.
        this.createBoxMediaFilesTable(db);
        this.createBoxMediaUniqIdIndex(db);
        this.createBoxMediaIndexes(db);
    }

    private void createDeletedFilesTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + "deleted_files" + " (";
        // These column definitions are the same as in box_media_files. This table has no
        // delete_flag and instead adds deleted_time.
        sql = sql + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT," + " %s TEXT NOT NULL," + " %s TEXT NOT NULL," + " %s INTEGER NOT NULL," + " %s TEXT NOT NULL," + " %s INTEGER NOT NULL," + " %s INTEGER NOT NULL," + " %s INTEGER," + " %s TEXT NOT NULL,", new Object[]{"id", "uniq_id", "file_name", "file_type", "path", "size", "modified_time", "shooting_time", "md5"});
        sql = sql + String.format(" %s INTEGER,", new Object[]{"rect1280_thumbnail_existence"});
        sql = sql + String.format(" %s TEXT NOT NULL,", new Object[]{"sid"});
        // deleted_time is NOT NULL and has no default, so every insert into deleted_files must
        // supply it.
        sql = sql + String.format(" %s INTEGER NOT NULL", new Object[]{"deleted_time"});
        sql = sql + ");";
        db.execSQL(sql);
    }

    private void createDeletedFilesTables(SQLiteDatabase db) {
        this.createDeletedFilesTable(db);
        this.createDeletedUniqIdIndex(db);
        this.createDeletedTimeIndex(db);
    }

    private void createBoxMediaIndexes(SQLiteDatabase db) {
        // These four indexes are non-unique, so duplicate file_type, shooting_time, md5 and
        // delete_flag values are allowed.
        String sql = String.format("CREATE INDEX %s ON %s (%s)", new Object[]{"idx_box_media_files_file_type", "box_media_files", "file_type"});
        db.execSQL(sql);
        sql = String.format("CREATE INDEX %s ON %s (%s)", new Object[]{"idx_box_media_files_shooting_time", "box_media_files", "shooting_time"});
        db.execSQL(sql);
        sql = String.format("CREATE INDEX %s ON %s (%s)", new Object[]{"idx_box_media_files_md5", "box_media_files", "md5"});
        db.execSQL(sql);
        sql = String.format("CREATE INDEX %s ON %s (%s)", new Object[]{"idx_box_media_files_delete_flag", "box_media_files", "delete_flag"});
        db.execSQL(sql);
    }

    public void recreateBoxMediaFiles(SQLiteDatabase db) {
        this.dropBoxMediaFilesTable(db);
        this.createBoxMediaTables(db);
    }

    public void recreateDeletedFiles(SQLiteDatabase db) {
        this.dropDeletedFilesTable(db);
        this.createDeletedFilesTables(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createBoxMediaTables(db);
        this.createDeletedFilesTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: upgrading from version 2 to 4 drops and rebuilds box_media_files, losing its
        // rows, and the next check then adds deleted_files. Upgrading from 3 to 4 only adds
        // deleted_files.
        if(oldVersion <= 2 && newVersion > 2) {
            this.recreateBoxMediaFiles(db);
        }

        // With the helper at version 4, onUpgrade only runs when oldVersion is 3 or less, so this
        // branch runs on every upgrade.
        if(oldVersion <= 3) {
            this.createDeletedFilesTables(db);
        }

    }
}
