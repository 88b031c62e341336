/*
 * Keeps a lazily created helper for the VideoFilesDB database and its video_files table, which is
 * unique on path, modified_time and size and indexed on size. New databases get the version 7
 * layout from createVideoTable, and older ones reach it through onUpgrade, one step per version
 * gap. resetTable drops and rebuilds the table in one transaction. Unlike ImageFilesDatabase, the
 * upgrade adds thumbnail_upload_count before content_uri and upload_time.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.base.ApplicationBase;

/**
 * バックアップ対象動画ファイルの情報のキャッシュ
 */
public class VideoFilesDatabase extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME
            = "VideoFilesDB";

    /** 動画ファイルテーブル名 */
    public static final String TABLE_VIDEO_FILES
            = "video_files";

    /**
     * インスタンス。
     */
    private static VideoFilesDatabase instance
            = null;

    /**
     * 有効なインスタンスの取得。
     * @return インスタンス
     */
    public static synchronized VideoFilesDatabase getInstance() {
        // initialize runs under the class lock already held here; Java monitors are reentrant.
        if (instance == null) {
            // 初期化されていないなら生成
            initialize();
        }
        return instance;
    }

    public static synchronized void initialize() {
        if (instance == null) {
            // 初期化されていないなら生成
            final Context context = ApplicationBase.getInstance();
            // The Context comes from ApplicationBase.getInstance(). The file opens on the first
            // database request.
            instance = new VideoFilesDatabase(context);
        }
    }

    /**
     * Constructor.
     * @param context アプリケーションコンテキスト
     */
    private VideoFilesDatabase(final Context context) {
        super(context, DB_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * DBアップグレード
     * @param db データベース
     * @param version 新データベースバージョン番号
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db,
            final int oldVersion, final int version) {
        // Returns early for a version pair that does not increase.
        if (oldVersion >= version) {
            return;
        }

        // Version 1 lacks digest; when oldVersion is 1, the target is at least 2.
        if (oldVersion == 1) {
            // digest列追加
            addDigestColumn(db);
        }

        // The size index is added only when coming from version 1 or 2; from 3 onward this step is
        // skipped.
        if ((oldVersion == 1 || oldVersion == 2) && 2 < version) {
            // sizeカラムインデックス追加
            createSizeIndex(db);
        }

        // Each step runs when the stored version is at or below its version and the target is
        // above it. For example, 3 to 7 adds screening_flag, thumbnail_upload_count, content_uri
        // and upload_time.
        if (oldVersion <= 3 && 3 < version) {
            addScreeningFlagColumn(db);
        }

        if (oldVersion <= 4 && 4 < version) {
            addThumbnailUploadCountColumn(db);
        }

        if (oldVersion <= 5 && 5 < version) {
            addContentUriColumn(db);
        }

        // After the steps, the column order matches createVideoTable, so both paths give the same
        // layout.
        if (oldVersion <= 6 && 6 < version) {
            addUploadTimeColumn(db);
        }
    }

    /**
     * DB新規作成
     *   DB接続後、最初のアクセス時に呼び出される。
     * @param db データベース
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createVideoTable(db);
    }

    /**
     * 動画ファイルテーブル生成
     * @param db データベース
     */
    private void createVideoTable(final SQLiteDatabase db) {
        try {
            // Builds the version 7 layout in one statement. SQLite records version 7 after
            // onCreate, so no upgrade step runs on this table.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_VIDEO_FILES)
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
                     + String.format(" %s INTEGER DEFAULT 0,", "thumbnail_upload_count")
                     + String.format(" %s TEXT,",              "content_uri")
                     + String.format(" %s INTEGER",              "upload_time")
                     + ");"
            );
            // A row whose path, modified_time and size all match an existing row is rejected.
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_video_files_path"
                     + " ON %s (%s, %s, %s)",
                    TABLE_VIDEO_FILES,
                    "path", "modified_time", "size"));
            // Inside the try, so a failure here is rethrown along with the table's.
            createSizeIndex(db);
        } catch(SQLiteException e) {
            // Rethrown so that onCreate fails and resetTable rolls back.
            throw e;
        }
    }

    private void createSizeIndex(final SQLiteDatabase db) {
        // This is a plain CREATE INDEX, so it throws if idx_video_size already exists.
        db.execSQL(String.format(
                "CREATE INDEX idx_video_size"
                + " ON %s (%s)",
                TABLE_VIDEO_FILES,
                "size"));
    }

    private void addDigestColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s TEXT",
                TABLE_VIDEO_FILES, "digest"));
    }

    private void addScreeningFlagColumn(final SQLiteDatabase db) {
        // Existing rows get null here, as in the other steps that add a column without a default.
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER",
                TABLE_VIDEO_FILES, "screening_flag"));
    }

    private void addThumbnailUploadCountColumn(final SQLiteDatabase db) {
        // DEFAULT 0 gives existing rows 0, the same as new tables.
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                TABLE_VIDEO_FILES, "thumbnail_upload_count"));
    }

    private void addUploadTimeColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER",
                TABLE_VIDEO_FILES, "upload_time"));
    }

    private void addContentUriColumn(final SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s TEXT",
                TABLE_VIDEO_FILES, "content_uri"));
    }

    /**
     * テーブル再作
     */
    public void resetTable() {
        // The drop and the re-creation share a transaction. Any exception rolls back and keeps
        // the old table.
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // DROP TABLE also removes both indexes, so createVideoTable can reuse their names.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_VIDEO_FILES));
            createVideoTable(db);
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
    private static final int DATABASE_VERSION
            = 7;
}
