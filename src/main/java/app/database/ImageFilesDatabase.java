/*
 * Keeps a lazily created helper for the ImageFilesDB database and its image_files table. Rows are
 * unique on path, modified_time and size and also carry digest, screening_flag, content_uri,
 * upload_time and thumbnail_upload_count. New databases get the full version 7 layout from
 * createImageTable, while older ones reach the same columns through onUpgrade, one step per
 * version gap in order. resetTable drops and rebuilds the table with createImageTable, which
 * rethrows SQLiteException so that both onCreate and resetTable see failures.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.base.ApplicationBase;

/**
 * バックアップ対象画像ファイルの情報のキャッシュ
 */
public class ImageFilesDatabase extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME = "ImageFilesDB";

    /** 画像ファイルテーブル名 */
    public static final String TABLE_IMAGE_FILES = "image_files";

    /**
     * インスタンス。
     */
    private static ImageFilesDatabase instance = null;

    /**
     * 有効なインスタンスの取得。
     * @return インスタンス
     */
    public static synchronized ImageFilesDatabase getInstance() {
        // initialize runs under the class lock already held here; Java monitors are reentrant, so
        // the nested synchronized call does not block.
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    public static synchronized void initialize() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            // The helper is built from ApplicationBase.getInstance(); the file is not opened until
            // the first database request.
            instance = new ImageFilesDatabase(context);
        }
    }

    /**
     * Constructor.
     * @param context アプリケーションコンテキスト
     */
    private ImageFilesDatabase(final Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * DBアップグレード
     * @param version 新データベースバージョン番号
     * @param db データベース
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db,
            final int oldVersion, final int version) {
        // Returns early for a version pair that does not increase.
        if (oldVersion >= version) {
            return;
        }

        // Version 1 files lack digest. Any upgrade from 1 targets at least 2, so no target check
        // is needed.
        if (oldVersion == 1) {
            // digest列追加
            addDigestColumn(db);
        }

        // This step runs only from version 1 or 2; from 3 onward it is skipped.
        if ((oldVersion == 1 || oldVersion == 2) && 2 < version) {
            // sizeカラムインデックス追加
            createSizeIndex(db);
        }

        // Each later step runs when the stored version is at or below the step's version and the
        // target is above it. For example, 4 to 7 adds content_uri, upload_time and
        // thumbnail_upload_count, while 1 to 7 runs all six steps.
        if (oldVersion <= 3 && 3 < version) {
            addScreeningFlagColumn(db);
        }

        if (oldVersion <= 4 && 4 < version) {
            addContentUriColumn(db);
        }
        if (oldVersion <= 5 && 5 < version) {
            addUploadTimeColumn(db);
        }
        // The steps append columns in the same order that createImageTable lists them, so upgraded
        // and new tables end with the same layout.
        if (oldVersion <= 6 && 6 < version) {
            addThumbnailUploadCountColumn(db);
        }
    }

    /**
     * DB新規作成
     *   DB接続後、最初のアクセス時に呼び出される。
     * @param db データベース
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createImageTable(db);
    }

    /**
     * 画像ファイルテーブル生成
     * @param db データベース
     */
    private void createImageTable(final SQLiteDatabase db) {
        try {
            // Creates the full version 7 layout at once. SQLite records version 7 after onCreate,
            // so no upgrade step runs on this table. A new column must be added both here and as a
            // new step in onUpgrade.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_IMAGE_FILES)
                     + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                     + String.format(" %s TEXT NOT NULL,", "path")
                     + String.format(" %s INTEGER NOT NULL,", "size")
                     + String.format(" %s INTEGER NOT NULL,", "modified_time")
                     + String.format(" %s TEXT,", "album_name")
                     + String.format(" %s TEXT,", "sid")
                     + String.format(" %s TEXT,", "uniq_id")
                     + String.format(" %s INTEGER NOT NULL,", "status")
                     + String.format(" %s TEXT,", "digest")
                     + String.format(" %s INTEGER,", "screening_flag")
                     + String.format(" %s TEXT,", "content_uri")
                     + String.format(" %s INTEGER,", "upload_time")
                     + String.format(" %s INTEGER DEFAULT 0", "thumbnail_upload_count")
                     + ");"
            );
            // A row whose path, modified_time and size all match an existing row is rejected.
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_image_files_path"
                     + " ON %s (%s, %s, %s)",
                    TABLE_IMAGE_FILES,
                    "path", "modified_time", "size"));
            // Shares the try with the table, so a failure here is rethrown the same way.
            createSizeIndex(db);
        } catch(SQLiteException e) {
            // Rethrowing lets SQLiteOpenHelper fail the open from onCreate, and sends resetTable
            // to its rollback.
            throw e;
        }
    }

    /**
     * sizeカラムインデックス追加
     * @param db データベース
     */
    private void createSizeIndex(final SQLiteDatabase db) {
        // This is not IF NOT EXISTS, so it throws where idx_image_size already exists.
        db.execSQL(String.format(
                "CREATE INDEX idx_image_size"
                        + " ON %s (%s)",
                TABLE_IMAGE_FILES,
                "size"));
    }

    /**
     * digest列追加
     * @param db データベース
     */
    private void addDigestColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s TEXT",
                TABLE_IMAGE_FILES, "digest"));
    }

    /**
     * Existing rows get null in the new column; the same holds for the other steps that add a
     * column without a default.
     */
    private void addScreeningFlagColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER",
                TABLE_IMAGE_FILES, "screening_flag"));
    }

    private void addContentUriColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s TEXT",
                TABLE_IMAGE_FILES, "content_uri"));
    }

    private void addUploadTimeColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER",
                TABLE_IMAGE_FILES, "upload_time"));
    }

    private void addThumbnailUploadCountColumn(final SQLiteDatabase db) {
        // DEFAULT 0 gives existing rows 0, matching the default in createImageTable.
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                TABLE_IMAGE_FILES, "thumbnail_upload_count"));
    }

    /**
     * テーブル再作
     */
    public void resetTable() {
        // The drop and the re-creation run in one transaction. Any exception rolls back and keeps
        // the old table.
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // DROP TABLE also removes both indexes, so createImageTable can create them under the
            // same names.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_IMAGE_FILES));
            createImageTable(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // 何もしない
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * DBバージョン
     */
    private static final int DATABASE_VERSION = 7;
}
