/*
 * Names the deleted_files table that holds trashed media rows. It inherits every column name from
 * BoxMediaFileContract and adds deleted_time.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

/**
 * Contract for removed media.
 */
public class DeletedFileContract extends BoxMediaFileContract {
    /**
     * The inherited columns plus deleted_time, used when reading a row back for restore.
     */
    public static final String[] columns2 = new String[] {
            DeletedFileContract.id,
            DeletedFileContract.uniqId,
            DeletedFileContract.fileName,
            DeletedFileContract.fileType,
            DeletedFileContract.path,
            DeletedFileContract.size,
            DeletedFileContract.modifiedTime,
            DeletedFileContract.shootingTime,
            DeletedFileContract.md5,
            DeletedFileContract.rect1280ThumbnailExistence,
            DeletedFileContract.sid,
            DeletedFileContract.deletedTime,
    };

    /**
     * Hides the inherited TABLE, so DeletedFileContract.TABLE refers to deleted_files while the
     * column names stay shared.
     */
    public static final String TABLE = "deleted_files";
    static final String deletedTime = "deleted_time";
}
