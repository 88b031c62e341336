/*
 * Keeps a lazily created helper for the VcfFilesDB database and its vcf_files table. Rows are
 * unique on path, modified_time and size, with a plain index on digest. onCreate builds the
 * version 3 layout directly, while onUpgrade only appends screening_flag for databases older than
 * version 3. resetTable drops and rebuilds the table in one transaction and rolls back if
 * createVcfTable rethrows.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.base.ApplicationBase;

/**
 * バックアップ対象電話帳ファイルの情報のキャッシュ
 */
public class VcfFilesDatabase extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME
            = "VcfFilesDB";

    /** 連絡先ファイルテーブル名 */
    public static final String TABLE_VCF_FILES
            = "vcf_files";

    /**
     * インスタンス。
     */
    private static VcfFilesDatabase instance
            = null;

    /**
     * 有効なインスタンスの取得。
     * @return インスタンス
     */
    public static synchronized VcfFilesDatabase getInstance() {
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
            // database request, not here.
            instance = new VcfFilesDatabase(context);
        }
    }

    /**
     * Constructor.
     * @param context アプリケーションコンテキスト
     */
    private VcfFilesDatabase(final Context context) {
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

        // This is the only step: 1 to 3 and 2 to 3 both add screening_flag, while an upgrade
        // ending at 2 changes nothing.
        if (oldVersion <= 2 && 2 < version) {
            addScreeningFlagColumn(db);
        }
    }

    /**
     * DB新規作成
     *   DB接続後、最初のアクセス時に呼び出される。
     * @param db データベース
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createVcfTable(db);
    }

    /**
     * 電話帳ファイルテーブル生成
     * @param db データベース
     */
    private void createVcfTable(final SQLiteDatabase db) {
        try {
            // String.format ignores extra arguments, so the -1L values do not reach the SQL.
            // screening_flag comes last, which is also where ALTER TABLE appends it on upgrade.
            db.execSQL(String.format("CREATE TABLE %s (", TABLE_VCF_FILES)
                     + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", "id")
                     + String.format(" %s TEXT NOT NULL,", "path")
                     + String.format(" %s INTEGER NOT NULL,", "size", -1L)
                     + String.format(" %s INTEGER NOT NULL,", "modified_time", -1L)
                     + String.format(" %s TEXT,", "digest")
                     + String.format(" %s TEXT,", "sid")
                     + String.format(" %s TEXT,", "uniq_id")
                     + String.format(" %s INTEGER NOT NULL,", "status")
                     + String.format(" %s INTEGER", "screening_flag")
                     + ");"
            );
            db.execSQL(String.format(
                    "CREATE UNIQUE INDEX idx_vcf_files_path"
                     + " ON %s (%s, %s, %s)",
                    TABLE_VCF_FILES,
                    "path", "modified_time", "size"));
            // Unlike the unique path index, this index allows repeated digests.
            db.execSQL(String.format(
                    "CREATE INDEX idx_vcf_digest"
                     + " ON %s (%s)",
                    TABLE_VCF_FILES,
                    "digest"));

        } catch(SQLiteException e) {
            // Rethrown so that onCreate fails and resetTable rolls back.
            throw e;
        }
    }

    private void addScreeningFlagColumn(final SQLiteDatabase db) {
        // Existing rows get null in the new column.
        db.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER",
                TABLE_VCF_FILES, "screening_flag"));
    }

    /**
     * テーブル再作
     */
    public void resetTable() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Any exception, including the one rethrown from createVcfTable, rolls back and keeps
            // the old table. Dropping the table also drops its two indexes, which frees their
            // names for re-creation.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_VCF_FILES));
            createVcfTable(db);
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
    private static final int DATABASE_VERSION = 3;
}
