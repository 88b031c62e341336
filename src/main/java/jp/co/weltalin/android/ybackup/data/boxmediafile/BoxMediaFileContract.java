/*
 * Defines the box_media_files table name, its column names, the numeric codes stored in file_type
 * and the ORDER BY clauses used when listing rows. DeletedFileContract inherits these column names
 * for its own table.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

/**
 * Contract for media db.
 */
public class BoxMediaFileContract {
    /**
     * The value is what is stored in file_type; queries build their arguments from it, so changing
     * a number breaks matching with existing rows.
     */
    public enum FileType {
        IMAGE(1), VIDEO(2);

        public final int value;

        FileType(int value) {
            this.value = value;
        }
    }

    public static final String TABLE = "box_media_files";

    public static final String id = "id";
    public static final String uniqId = "uniq_id";
    protected static final String fileName = "file_name";
    protected static final String fileType = "file_type";
    protected static final String path = "path";
    static final String size = "size";
    static final String modifiedTime = "modified_time";
    static final String shootingTime = "shooting_time";
    static final String md5 = "md5";

    /**
     * Not part of the columns array, so it is never read back into a BoxMediaFile; it is only
     * written and used as a filter.
     */
    public static final String deleteFlag = "delete_flag";

    protected static final String rect1280ThumbnailExistence = "rect1280_thumbnail_existence";

    static final String sid = "sid";

    /**
     * readFiles finds columns by name, so order here does not matter, but every name listed must
     * exist in the table.
     */
    public static final String[] columns = new String[] {
            BoxMediaFileContract.id,
            BoxMediaFileContract.uniqId,
            BoxMediaFileContract.fileName,
            BoxMediaFileContract.fileType,
            BoxMediaFileContract.path,
            BoxMediaFileContract.size,
            BoxMediaFileContract.modifiedTime,
            BoxMediaFileContract.shootingTime,
            BoxMediaFileContract.md5,
            BoxMediaFileContract.rect1280ThumbnailExistence,
            BoxMediaFileContract.sid,
    };

    /**
     * Each orderBy is passed to the query as is; NONE gives null, so rows come back in no defined
     * order, and SHOOTING_TIME_ASC gives "shooting_time ASC".
     */
    public enum SortOrder {
        NONE(null),
        SHOOTING_TIME_ASC(String.format("%s ASC", BoxMediaFileContract.shootingTime)),
        SHOOTING_TIME_DESC(String.format("%s DESC", BoxMediaFileContract.shootingTime));

        public final String orderBy;

        SortOrder(String orderBy) {
            this.orderBy = orderBy;
        }
    }
}
