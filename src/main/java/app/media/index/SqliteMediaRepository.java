/*
 * Implements MediaRepository over separate SQLite tables for images, videos and VCF files, partly
 * through DAO objects and partly through direct queries on the image_files and video_files tables.
 * Integer status codes group the rows: fixed arrays define the sets used for the "all", "visible"
 * and "trash" counts and size sums. The reset methods move rows into statuses 32 and 33, which
 * digest lookups then exclude. Digest lookups read rows newest first and turn each one into a
 * MediaItem whose exists flag comes from whether content_uri is set. One lazily created instance
 * holds the DAOs and database handles.
 */
package app.media.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.cache.db.ImageFileDao;
import app.cache.db.MediaFileDao;
import app.cache.db.MediaFileDao.MediaFileRecord;
import app.cache.db.VcfFileDao;
import app.cache.db.VideoFileDao;
import app.database.BackupInfoDatabase;
import app.database.ImageFilesDatabase;
import app.database.VcfFilesDatabase;
import app.database.VideoFilesDatabase;
import app.media.MediaType;
import app.model2.UnixtimePeriod;
import app.model2.MediaType.MediaCategory;
import v4.UploadSummary;

/**
 * Runtime bridge for current SQLite media tables.
 */
public class SqliteMediaRepository implements MediaRepository {
    /**
     * Union of visibleStatuses and trashStatuses; statuses 32 and 52 are not counted as "all".
     */
    private static final int[] allStatuses = {2, 12, 33, 1, 22, 23, 3};
    private static final int[] visibleStatuses = {2, 12, 33, 22};
    private static final int[] trashStatuses = {1, 23, 3};
    /**
     * Columns for digest queries; readItem finds each one by name, so their order here does not
     * matter.
     */
    private static final String[] cursorColumns = new String[]{
            "path", "size",
            "modified_time", "content_uri"
    };
    private static SqliteMediaRepository instance;
    private VcfFileDao vcfDao = new VcfFileDao();
    private ImageFileDao imageDao = new ImageFileDao();
    private VideoFileDao videoDao = new VideoFileDao();
    private ImageFilesDatabase imageDatabase = ImageFilesDatabase.getInstance();
    private VideoFilesDatabase videoDatabase = VideoFilesDatabase.getInstance();

    private SqliteMediaRepository() {
    }

    /**
     * Existence is derived from content_uri: a row with a null content_uri gives exists false,
     * which findFirstExisting then skips.
     */
    private MediaItem readItem(MediaType kind, Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex("path"));
        long size = cursor.getLong(cursor.getColumnIndex("size"));
        long modifiedTime = cursor.getLong(cursor.getColumnIndex("modified_time"));
        String contentUri = cursor.getString(cursor.getColumnIndex("content_uri"));
        return new MediaItem(kind, path, size, modifiedTime, contentUri != null, contentUri);
    }

    /**
     * The record carries only the id and the new status, and is handed to a DAO's update method,
     * whose return value callers receive.
     */
    private MediaFileRecord newUpdateCriteria(long id, int status) {
        MediaFileRecord item = new MediaFileRecord();
        item.setId(id);
        item.setStatus(status);
        return item;
    }

    /**
     * The status is bound as a string argument; the result is SQLiteDatabase.delete's count of
     * removed rows.
     */
    private int deleteImagesByStatus(int status) {
        return imageDatabase.getWritableDatabase().delete("image_files",
                "status = ?", new String[]{
                        String.valueOf(status)});
    }

    private int deleteVideosByStatus(int status) {
        return videoDatabase.getWritableDatabase().delete("video_files",
                "status = ?", new String[]{
                        String.valueOf(status)});
    }

    /**
     * The item kind and the column set depend on the DAO's runtime class. Image and video DAOs
     * read content_uri, while the VCF DAO or any other DAO does not. Unlike readItem, every item
     * built here is marked as existing, whatever its content URI.
     */
    private List<MediaItem> queryItems(MediaFileDao dao) {
        List<MediaItem> out = new ArrayList<>();
        MediaType kind;
        boolean contentUri = true;
        if (dao instanceof ImageFileDao) kind = MediaType.IMAGE;
        else if (dao instanceof VideoFileDao) kind = MediaType.VIDEO;
        else {
            // Only image and video tables have a content URI column.
            contentUri = false;
            // A DAO that is not one of the three known types yields MediaType.EMPTY items.
            kind = dao instanceof VcfFileDao ? MediaType.VCF : MediaType.EMPTY;
        }
        try (Cursor cursor = dao.queryByStatus(contentUri ? new String[]{
                        "path", "size",
                        "modified_time", "content_uri"
                } : new String[]{
                        "path", "size",
                        "modified_time"
                },
                52, null)) {
            // A null cursor gives an empty list, and try-with-resources skips closing a null
            // resource.
            if (cursor == null) return out;
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                long modifiedTime = cursor.getLong(cursor.getColumnIndex("modified_time"));
                // Stays empty for tables without a content URI column, so VCF items get "" rather
                // than null.
                String contentUriValue = "";
                if (contentUri) {
                    contentUriValue = cursor.getString(cursor.getColumnIndex("content_uri"));
                }
                MediaItem item =
                        new MediaItem(kind, path, size, modifiedTime, true, contentUriValue);
                out.add(item);
            }
        }
        return out;
    }

    public static SqliteMediaRepository getInstance() {
        if (instance == null) instance = new SqliteMediaRepository();
        return instance;
    }

    /**
     * BETWEEN includes both ends, so with a range of 100 to 200, rows uploaded at 100 and at 200
     * are both counted.
     */
    private UploadSummary summarizeTable(
            UnixtimePeriod range,
            SQLiteDatabase db, String table) {
        String start = String.valueOf(range.getStart());
        String end = String.valueOf(range.getEnd());
        try (Cursor cursor = db.query(table, new String[]{"count(*)", "sum(size)"},
                "upload_time BETWEEN ? AND ?",
                new String[]{start, end},
                null, null, null)) {
            if (cursor != null) {
                // An aggregate query without GROUP BY returns exactly one row, so the moveToNext
                // result is not checked.
                cursor.moveToNext();
                return new UploadSummary(cursor.getInt(0), cursor.getLong(1), range);
            }
        }
        // Reached only when the query returned no cursor; summarizeRange turns this into a null
        // overall result.
        return null;
    }

    private UploadSummary summarizeImages(UnixtimePeriod range) {
        return summarizeTable(range, imageDatabase.getWritableDatabase(),
                "image_files");
    }

    private UploadSummary summarizeVideos(UnixtimePeriod range) {
        return summarizeTable(range, videoDatabase.getWritableDatabase(),
                "video_files");
    }

    private List<MediaItem> queryItemsByDigest(
            SQLiteDatabase db, MediaType kind,
            String digest) {
        // Newest modified_time comes first, and the higher id wins a tie, which decides which row
        // findFirstExisting returns.
        return queryItemsSorted(db, kind, digest, "modified_time DESC, id DESC");
    }

    private List<MediaItem> queryItemsSorted(
            SQLiteDatabase db,
            MediaType kind, String digest,
            String orderBy) {
        List<MediaItem> out = new ArrayList<>();
        try (Cursor cursor = queryCursor(db, kind, digest, orderBy)) {
            if (cursor == null) return out;
            while (cursor.moveToNext()) {
                out.add(readItem(kind, cursor));
            }
        }
        return out;
    }

    private Cursor queryCursor(
            SQLiteDatabase db,
            MediaType kind, String digest,
            String orderBy) {
        return queryCursorWithLimit(db, kind, digest, orderBy, 0);
    }

    private Cursor queryCursorWithLimit(
            SQLiteDatabase db,
            MediaType kind, String digest,
            String orderBy, int limit) {
        // A limit of zero or less means no LIMIT clause; queryCursor always passes 0.
        String limitText = limit > 0 ? String.valueOf(limit) : null;
        // Rows in statuses 32 and 33, which the reset methods produce, never match a digest
        // lookup.
        String[] args = {digest, Integer.toString(32), Integer.toString(33)};
        // Any kind other than VIDEO, including VCF, is looked up in image_files.
        return db.query((kind.equals(MediaType.VIDEO) ? "video_files" : "image_files"),
                cursorColumns,
                "digest= ? AND status NOT IN (?, ?)",
                args, null, null, orderBy, limitText);
    }

    @Override
    public MediaItem findFirstExisting(MediaCategory category, String digest) {
        List<MediaItem> list;
        // Only ImageType categories use the image table; every other category falls through to the
        // video table.
        if (category instanceof MediaCategory.ImageType) {
            list = findImagesByDigest(digest);
        } else {
            list = findVideosByDigest(digest);
        }
        // Returns the newest row that has a content URI. If no row qualifies, the placeholder item
        // is returned instead of null.
        for (MediaItem item : list) {
            if (item.exists) return item;
        }
        return MediaItem.emptyItem();
    }

    @Override
    public List<MediaItem> listImages() {
        return queryItems(imageDao);
    }

    @Override
    public List<MediaItem> listVcfFiles() {
        return queryItems(vcfDao);
    }

    @Override
    public void resetVideoStatuses() {
        // The two source sets are disjoint, so the order of the passes does not change the
        // outcome. For example, 52 becomes 32, 22 becomes 33, and 33 is left as it is.
        videoDao.updateStatusFrom(new int[]{23,
                        3, 1, 52},
                32);
        videoDao.updateStatusFrom(new int[]{12, 22, 2},
                33);
    }

    @Override
    public void clearImagesBefore(long time) {
        // Forwards the time unchanged to the image DAO's incrementThumbnailUploadCount.
        imageDao.incrementThumbnailUploadCount(time);
    }

    @Override
    public void clearVcfFiles() {
        vcfDao.setScreeningFlag();
    }

    @Override
    public void clearVideoFiles() {
        videoDao.resetScreeningFlag();
    }

    @Override
    public int countVisibleVideos() {
        // Counts rows in statuses 2, 12, 33 and 22.
        return countVideosByStatus(visibleStatuses);
    }

    public List<MediaItem> findImagesByDigest(String digest) {
        return queryItemsByDigest(imageDatabase.getWritableDatabase(), MediaType.IMAGE, digest);
    }

    public List<MediaItem> findVideosByDigest(String digest) {
        return queryItemsByDigest(videoDatabase.getWritableDatabase(), MediaType.VIDEO, digest);
    }

    public int countImagesByStatus(int[] statuses) {
        return imageDao.countByStatuses(statuses);
    }

    public long sumImageSizeByStatus(int[] statuses) {
        return imageDao.sumSizeByStatuses(statuses);
    }

    public int countVcfByStatus(int[] statuses) {
        return vcfDao.countByStatuses(statuses);
    }

    public long sumVcfSizeByStatus(int[] statuses) {
        return vcfDao.sumSizeByStatuses(statuses);
    }

    public int countVideosByStatus(int[] statuses) {
        return videoDao.countByStatuses(statuses);
    }

    public long sumVideoSizeByStatus(int[] statuses) {
        return videoDao.sumSizeByStatuses(statuses);
    }

    @Override
    public UploadSummary summarizeRange(
            UnixtimePeriod range) {
        UploadSummary images = summarizeImages(range);
        UploadSummary videos = summarizeVideos(range);
        // Both tables are queried before this check; if either had no cursor, the whole summary is
        // null rather than partial.
        if (images == null || videos == null) return null;
        // Counts and sizes are added per table; for example, 3 images of 300 bytes plus 2 videos
        // of 500 bytes give 5 and 800.
        int counter = images.getCount() + videos.getCount();
        long size = images.getSize() + videos.getSize();
        return new UploadSummary(counter, size, range);
    }

    @Override
    public void clearVideoCache() {
        videoDao.setScreeningFlag();
    }

    @Override
    public int countAllImages() {
        return countImagesByStatus(allStatuses);
    }

    @Override
    public int countVisibleImages() {
        return countImagesByStatus(visibleStatuses);
    }

    @Override
    public void clearImageCache() {
        imageDao.setScreeningFlag();
    }

    @Override
    public long trashedVideoSize() {
        // Sums sizes over statuses 1, 23 and 3 only.
        return sumVideoSizeByStatus(trashStatuses);
    }

    @Override
    public int countVideosBefore(long time) {
        return videoDao.getThumbnailUploadCount(time);
    }

    @Override
    public int deleteByStatus(int status) {
        // Only the image and video tables are touched, with images first; the VCF table keeps its
        // rows.
        return deleteImagesByStatus(status) + deleteVideosByStatus(status);
    }

    @Override
    public int countVideosWithStatus(int status) {
        // A single status, unlike the array-based count methods above.
        return videoDao.countByStatus(status);
    }

    @Override
    public int updateImageStatus(long imageId, int status) {
        // The image id and new status go through the same record builder as the video and VCF
        // updates.
        MediaFileRecord item = newUpdateCriteria(imageId, status);
        return imageDao.update(item);
    }

    @Override
    public int countVisibleVcf() {
        return countVcfByStatus(visibleStatuses);
    }

    @Override
    public int countImagesWithStatus(int status) {
        return imageDao.countByStatus(status);
    }

    @Override
    public void clearVcfCache() {
        vcfDao.resetScreeningFlag();
    }

    @Override
    public int countImagesBefore(long time) {
        return imageDao.getThumbnailUploadCount(time);
    }

    @Override
    public void resetImageStatuses() {
        imageDao.updateStatusFrom(new int[]{23, 3,
                        1, 52},
                32);
        imageDao.updateStatusFrom(new int[]{12, 22,
                        2},
                33);
    }

    @Override
    public void refreshDatabases() {
        // The four resets run in sequence, each through its database's getInstance, and none is
        // wrapped in a shared transaction.
        BackupInfoDatabase.getInstance().resetTables();
        ImageFilesDatabase.getInstance().resetTable();
        VcfFilesDatabase.getInstance().resetTable();
        VideoFilesDatabase.getInstance().resetTable();
    }

    @Override
    public void resetVcfStatuses() {
        // Uses the same two-pass mapping as the image and video resets, applied through the VCF
        // DAO.
        vcfDao.updateStatusFrom(new int[]{23, 3,
                        1, 52},
                32);
        vcfDao.updateStatusFrom(new int[]{12, 22,
                        2},
                33);
    }

    @Override
    public int updateVideoStatus(long videoId, int status) {
        MediaFileRecord item = newUpdateCriteria(videoId, status);
        return videoDao.update(item);
    }

    @Override
    public long trashedImageSize() {
        return sumImageSizeByStatus(trashStatuses);
    }

    @Override
    public void clearVideosBefore(long time) {
        // Forwards the time unchanged to the video DAO's incrementThumbnailUploadCount.
        videoDao.incrementThumbnailUploadCount(time);
    }

    @Override
    public int updateVcfStatus(long vcfId, int status) {
        MediaFileRecord item = newUpdateCriteria(vcfId, status);
        return vcfDao.update(item);
    }

    @Override
    public int countAllVideos() {
        return countVideosByStatus(allStatuses);
    }

    @Override
    public int countAllVcf() {
        // VCF rows in statuses 32 and 52 are not included in this total.
        return countVcfByStatus(allStatuses);
    }

    @Override
    public List<MediaItem> listVideos() {
        return queryItems(videoDao);
    }

    @Override
    public void vacuumImages() {
        // Delegates to the image DAO's resetScreeningFlag, with no direct database call.
        imageDao.resetScreeningFlag();
    }

    @Override
    public long trashedVcfSize() {
        // Uses the same trash status set as the image and video size sums.
        return sumVcfSizeByStatus(trashStatuses);
    }
}
