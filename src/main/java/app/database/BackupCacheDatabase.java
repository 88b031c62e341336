/*
 * Keeps one lazily created SQLiteOpenHelper for the BackupCache database. Its cache_files table
 * has columns for a device name, sid, two unique ids, a modify value, and counts and sizes of
 * addresses, photos and videos. getInstance or initialize builds the helper from
 * ApplicationBase.getInstance(). SQLite then calls onCreate on first open, and onCreate defers to
 * createCacheTable. The schema is at version 1 and has no migration steps.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.base.ApplicationBase;

/**
 * 最新バックアップ情報のキャッシュ
 */
public class BackupCacheDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "BackupCache";
    public  static final String TABLE_CACHE_FILES = "cache_files";

    /**
     * Shared helper. It is written only inside the synchronized static methods, so two threads
     * cannot create two helpers.
     */
    private static BackupCacheDatabase instance = null;

    /**
     * @return インスタンス
     */
    public static final synchronized BackupCacheDatabase getInstance() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            // getInstance and initialize create the helper the same way. Constructing it does not
            // open the file; that waits for the first getReadableDatabase or getWritableDatabase
            // call.
            instance = new BackupCacheDatabase(context);
        }
        return instance;
    }

    public static final synchronized void initialize() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            instance = new BackupCacheDatabase(context);
        }
    }

    /**
     * @param context アプリケーションコンテキスト
     */
    private BackupCacheDatabase(final Context context) {
        super(context, DB_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * @param db データベース
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db,
            final int oldVersion, final int version) {
        // The helper is built with DATABASE_VERSION, so the requested version normally equals it.
        // No schema change runs here, and any other target version throws.
        if (DATABASE_VERSION != version) {
            throw new IllegalStateException("WRITE CODES FOR DATABASE MIGRATION");
        }
    }

    /**
     * @param db データベース
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createCacheTable(db);
    }

    /**
     * @param db データベース
     */
    public void createCacheTable(final SQLiteDatabase db) {

        // An SQLiteException from the statement is caught and dropped, so onCreate returns
        // normally either way.
        try {
            // IF NOT EXISTS lets this public method run on a database that already has the table
            // without error. Only id and the five identity and modify columns are NOT NULL;
            // is_valid and the six count and size columns accept null.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (", TABLE_CACHE_FILES)
                    + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                    + String.format(" %s TEXT NOT NULL,", "device_name")
                    + String.format(" %s TEXT NOT NULL,", "sid")
                    + String.format(" %s TEXT NOT NULL,", "unique_id")
                    + String.format(" %s TEXT NOT NULL,", "parent_unique_id")
                    + String.format(" %s INTEGER NOT NULL,", "modify")
                    + String.format(" %s INTEGER,", "is_valid")
                    + String.format(" %s INTEGER,", "address_count")
                    + String.format(" %s INTEGER,", "address_size")
                    + String.format(" %s INTEGER,", "photo_count")
                    + String.format(" %s INTEGER,", "photo_size")
                    + String.format(" %s INTEGER,", "video_count")
                    + String.format(" %s INTEGER ", "video_size")
                    + ");"
            );
        } catch(SQLiteException e) {
        }
    }

    /** DBバージョン */
    private static final int DATABASE_VERSION = 1;

    /**
     * @throws Throwable Throwable 例外
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // getWritableDatabase opens the file, creating it on first use, only so it can be
            // closed. A caught exception is printed and super.finalize still runs.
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
