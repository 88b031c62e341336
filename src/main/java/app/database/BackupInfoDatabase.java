/*
 * Holds a lazily created helper for the BackupInfo database and its three tables, vcf_files,
 * image_files and video_files. Each table is keyed by an autoincrement id and is unique on path,
 * modified_time and size. onCreate and resetTables build the tables through three private create
 * methods, each of which catches its own SQLiteException. copyTables reads each table from this
 * database through copyTable and inserts the rows into the same-named table of the
 * ImageFilesDatabase, VcfFilesDatabase or VideoFilesDatabase helper; every column defined here
 * also exists there. The schema is at version 2 with no migration steps.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.base.ApplicationBase;

/**
 * バックアップ済みファイル情報を保持するDB
 */
public class BackupInfoDatabase extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME = "BackupInfo";

    /** 画像ファイルテーブル名 */
    public static final String TABLE_MEDIA_FILES = "image_files";

    /** 連絡先テーブル名 */
    public static final String TABLE_VCF_FILES = "vcf_files";

    /** 動画ファイルテーブル名 */
    public static final String TABLE_VIDEO_FILES = "video_files";

    /**
     * インスタンス。
     */
    private static BackupInfoDatabase instance = null;

    /**
     * 有効なインスタンスの取得。
     * @return インスタンス
     */
    @Deprecated
    public static final synchronized BackupInfoDatabase getInstance() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            // The Context comes from ApplicationBase.getInstance(). Creating the helper does not
            // open the file yet.
            instance = new BackupInfoDatabase(context);
        }
        return instance;
    }

    /**
     * Does the same creation as getInstance with no return value, so a caller can set up the
     * helper ahead of first use. A second call leaves the existing helper in place.
     */
    @Deprecated
    public static final synchronized void initialize() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            instance = new BackupInfoDatabase(context);
        }
    }

    /**
     * Constructor.
     * @param context アプリケーションコンテキスト
     */
    private BackupInfoDatabase(final Context context) {
        super(context, DB_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * DBアップグレード
     * @param version 新データベースバージョン番号
     * @param db データベース
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db,
            final int oldVersion, final int version) {
        // Any target version other than DATABASE_VERSION (2) throws; a matching version changes
        // nothing.
        if (DATABASE_VERSION != version) {
            throw new IllegalStateException("WRITE CODES FOR DATABASE MIGRATION");
        }
    }

    /**
     * DB新規作成
     *   DB接続後、最初のアクセス時に呼び出される。
     * @param db データベース
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Each create method catches SQLiteException itself, so a failure in one does not stop the
        // next from running.
        createVcfTable(db);
        createImageTable(db);
        createVideoTable(db);
    }

    /**
     * 連絡先ファイルテーブル生成
     * @param db データベース
     */
    private void createVcfTable(final SQLiteDatabase db) {
        // A plain CREATE TABLE fails if the table exists. The catch then also skips the index
        // statements, which sit in the same try.
        try {
            // String.format ignores arguments beyond its placeholders, so the -1L values never
            // reach the SQL and size and modified_time get no default.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_VCF_FILES)
                     + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                     + String.format(" %s TEXT NOT NULL,", "path")
                     + String.format(" %s INTEGER NOT NULL,", "size", -1L)
                     + String.format(" %s INTEGER NOT NULL,", "modified_time", -1L)
                     + String.format(" %s TEXT,", "digest")
                     + String.format(" %s TEXT,", "sid")
                     + String.format(" %s TEXT,", "uniq_id")
                     + String.format(" %s INTEGER NOT NULL", "status")
                     + ");"
            );
            // An insert fails when path, modified_time and size all match an existing row.
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_vcf_files_path"
                     + " ON %s (%s, %s, %s)",
                    TABLE_VCF_FILES,
                    "path", "modified_time", "size"));
            // Being unique, this index also rejects a second row with the same digest, while rows
            // with a null digest never collide in SQLite.
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_vcf_digest"
                     + " ON %s (%s)",
                    TABLE_VCF_FILES,
                    "digest"));

        } catch(SQLiteException e) {
        }
    }

    /**
     * 画像ファイルテーブル生成
     * @param db データベース
     */
    private void createImageTable(final SQLiteDatabase db) {
        try {
            // This table has the same columns as vcf_files, except that album_name takes the place
            // of digest, and it has no digest index.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_MEDIA_FILES)
                    + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                    + String.format(" %s TEXT NOT NULL,", "path")
                    + String.format(" %s INTEGER NOT NULL,", "size")
                    + String.format(" %s INTEGER NOT NULL,", "modified_time")
                    + String.format(" %s TEXT,", "album_name")
                    + String.format(" %s TEXT,", "sid")
                    + String.format(" %s TEXT,", "uniq_id")
                    + String.format(" %s INTEGER NOT NULL", "status")
                    + ");"
            );
            // If the CREATE TABLE above throws, this index is skipped and the exception is
            // dropped.
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_image_files_path"
                            + " ON %s (%s, %s, %s)",
                    TABLE_MEDIA_FILES,
                    "path", "modified_time", "size"));
        } catch(SQLiteException e) {
        }
    }

    /**
     * 動画ファイルテーブル生成
     * @param db データベース
     */
    private void createVideoTable(final SQLiteDatabase db) {
        try {
            // The column layout matches image_files; only the table and index names differ.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_VIDEO_FILES)
                    + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                    + String.format(" %s TEXT NOT NULL,", "path")
                    + String.format(" %s INTEGER NOT NULL,", "size")
                    + String.format(" %s INTEGER NOT NULL,", "modified_time")
                    + String.format(" %s TEXT,", "album_name")
                    + String.format(" %s TEXT,", "sid")
                    + String.format(" %s TEXT,", "uniq_id")
                    + String.format(" %s INTEGER NOT NULL", "status")
                    + ");"
            );
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_video_files_path"
                            + " ON %s (%s, %s, %s)",
                    TABLE_VIDEO_FILES,
                    "path", "modified_time", "size"));
        } catch(SQLiteException e) {
        }
    }

    /**
     * 全テーブル再作成
     */
    public void resetTables() {

        // The drops and re-creations share one transaction, so the three tables are replaced
        // together. DROP TABLE also removes each table's indexes, which frees the CREATE INDEX
        // names for reuse.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_VCF_FILES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_MEDIA_FILES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_VIDEO_FILES));
        createVcfTable(db);
        createImageTable(db);
        createVideoTable(db);
        // This is reached even when a create method failed, because those failures are caught
        // inside the methods.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * テーブルのコピー
     */
    public void copyTables() {
        // This database is the source for all three copies, and the cache helpers are the
        // destinations.
        final SQLiteDatabase backupInfoDb = getWritableDatabase();
        // 画像ファイルのコピー
        final ImageFilesDatabase cachedImageDb = ImageFilesDatabase.getInstance();
        // Image rows go into ImageFilesDatabase's image_files, which has the same name as
        // TABLE_MEDIA_FILES here.
        copyTable(cachedImageDb, backupInfoDb, ImageFilesDatabase.TABLE_IMAGE_FILES);

        // VCF のコピー
        final VcfFilesDatabase cachedVcfDb = VcfFilesDatabase.getInstance();
        // The copies run one after another, each in its own transaction on its own destination, so
        // a failure in one leaves the results of the others in place.
        copyTable(cachedVcfDb, backupInfoDb, VcfFilesDatabase.TABLE_VCF_FILES);

        // 動画ファイルのコピー
        final VideoFilesDatabase cachedVideoDb = VideoFilesDatabase.getInstance();
        copyTable(cachedVideoDb, backupInfoDb, VideoFilesDatabase.TABLE_VIDEO_FILES);
    }

    /**
     * テーブルをコピーします。
     *   テーブル名は両方とも同じものを想定しています。
     * @param destination コピー先
     * @param source コピー元
     * @param table テーブル名
     */
    public void copyTable(final SQLiteOpenHelper destination,
            final SQLiteDatabase source,
            final String table) {

        // The transaction is opened on the destination only; the source is just read through the
        // cursor.
        final SQLiteDatabase db = destination.getWritableDatabase();

        Cursor c = null;
        try {
            db.beginTransaction();
            // A null column list selects every column, so id travels with each row.
            c = source.query(table,
                    null, null, null, null, null, "1");

            // getCount makes the cursor run the query now; the count itself is not used.
            c.getCount();
            final ContentValues values = new ContentValues();
            while(c.moveToNext()) {
                // One ContentValues is reused for every row, so it is cleared first to keep no
                // values from the previous row.
                values.clear();
                final int columnCount = c.getColumnCount();
                for(int i = 0; i < columnCount; i++) {
                    final String columnName = c.getColumnName(i);
                    // Values are copied by the cell's stored SQLite type, not the declared column
                    // type. For example, an INTEGER cell goes in through getLong and a TEXT cell
                    // through getString.
                    final int columnType = c.getType(i);
                    switch(columnType) {
                        case Cursor.FIELD_TYPE_NULL:
                            values.putNull(columnName);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(columnName, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(columnName, c.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values.put(columnName, c.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(columnName, c.getBlob(i));
                            break;
                    }
                }
                // insert returns -1 instead of throwing when a row breaks a constraint, such as a
                // duplicate path, modified_time and size. That row is skipped and the loop goes
                // on.
                db.insert(table, null, values);
            }

            // This line is reached only when the loop finishes. Any exception jumps past it, so
            // endTransaction rolls back every insert of this call.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // コピー失敗時はロールバックのみ行う
        } finally {
            // The cursor is closed before the transaction ends, on both success and failure.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * 終了処理。DBクローズを実行。
     */
    @Override
    public synchronized void close() {
        // Only defers to SQLiteOpenHelper.close, keeping its synchronized signature.
        super.close();
    }

    /**
     * DBバージョン
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * 終了処理。DBクローズを実行。
     * @throws Throwable Throwable 例外
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Opens the file if needed just to close it. Errors are printed and super.finalize
            // still runs.
            final SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }
}
