/*
 * Scans the device's image and video collections in MediaStore and keeps the local image and video
 * tables in step with the box_media_files table. scanImages and scanVideos turn each MediaStore
 * row into a file path, folder name, byte size, millisecond modified time and content URI, then
 * hand it to processMediaEntry. processMediaEntry skips unwanted files, reuses or computes an MD5
 * digest, and then inserts, restores, relinks or re-stamps the matching local record. relinkImages
 * and relinkVideos separately walk records with status 33 and match them again against
 * box_media_files, first by uniq_id and then by md5. The box_media_files table is read through
 * MediaFilesDbHelper, while the local tables are written through the DAOs or through the
 * ImageFilesDatabase and VideoFilesDatabase singletons.
 */
package app.backup2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.cache.db.ImageFileDao;
import app.cache.db.ImageFileDao.ImageFileEntry;
import app.cache.db.MediaFileDao;
import app.cache.db.MediaFileDao.MediaFileRecord;
import app.cache.db.VideoFileDao;
import app.cache.db.VideoFileDao.VideoFileEntry;
import app.database.ImageFilesDatabase;
import app.database.VideoFilesDatabase;
import app.io.FileHelper;
import app.hash.StreamDigest;
import app.media.db.MediaFilesDbHelper;
import app.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract;
import jp.co.weltalin.android.ybackup.download.DownloadService;

/**
 * Scans on-device images and videos from MediaStore into the local file tables and reconciles
 * each record's status with the box_media_files table.
 */
public class MediaImporter {
    /**
     * isLegacyAppDir reads this only when the API level is below 29, so it only matters there,
     * where it holds a fixed app data folder under the external storage root; paths under it are
     * never imported.
     */
    private static final String legacyDataDir =
            ( Build.VERSION.SDK_INT < 29 ?
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/" + "jp.co.weltalin.android.ybox":
                    "");

    /**
     * Projection for legacy storage, where DATA supplies an absolute path that can be opened as a
     * File and whose parent gives the folder name.
     */
    private static final String[] legacyColumns =
            new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};

    /**
     * Projection for scoped storage, where there is no usable absolute path: the path is rebuilt
     * from VOLUME_NAME, RELATIVE_PATH and DISPLAY_NAME, and BUCKET_DISPLAY_NAME supplies the
     * folder name.
     */
    private static final String[] scopedColumns =
            new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.VOLUME_NAME};

    /**
     * Queries the external video collection in ascending DATE_MODIFIED order and passes each
     * usable row to processMediaEntry with the video DAO; it must run on the caller's worker
     * thread, because every row may hash a whole file and touch several databases.
     */
    public static void scanVideos(Context context, VideoFileDao video) {
        ContentResolver resolver = context.getContentResolver();
        // The projection and the column lookups below use the same storage-mode check; if they
        // disagreed, getColumnIndexOrThrow would throw IllegalArgumentException for a column that
        // is not in the projection.
        final String[] media_columns = ( !StorageUtils.isLegacyExternalStorage() ? scopedColumns : legacyColumns );
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media_columns, null, null, MediaStore.MediaColumns.DATE_MODIFIED);
        // A null cursor means the provider gave nothing back, so the scan ends quietly and changes
        // no record.
        if (cursor == null) {
            return;
        }
        try {
            // Only the indexes for the active storage mode are filled in; the rest stay -1 and are
            // never read, because every read sits behind the same storage-mode check.
            int column_index_album_name = -1;
            int column_index_path = -1;
            int column_index_volume_name = -1;
            int column_index_relative_path = -1;
            if ( !StorageUtils.isLegacyExternalStorage() ) {
                column_index_volume_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.VOLUME_NAME);
                column_index_relative_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
                column_index_album_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            } else {
                column_index_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            }
            int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int column_index_date_modified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int column_index_size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int column_index_display_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(column_index_id));
                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds to match
                // File.lastModified in the legacy branch, e.g. 1600000000 becomes 1600000000000;
                // the record lookup compares this value exactly.
                long date = cursor.getLong(column_index_date_modified) * 1000;
                long size = cursor.getLong(column_index_size);
                String folder_name = "";
                String file_path = "";
                String displayName = cursor.getString(column_index_display_name);
                if ( !StorageUtils.isLegacyExternalStorage() ) {
                    String volume_name = cursor.getString(column_index_volume_name);
                    String relative_path = cursor.getString(column_index_relative_path);
                    // BUCKET_DISPLAY_NAME can be null, for example for a file at the volume root,
                    // and then folder_name stays empty instead of null.
                    if (cursor.getString(column_index_album_name) != null) {
                        folder_name = cursor.getString(column_index_album_name);
                    }
                    // All three parts are needed to build the path; a row missing any of them is
                    // skipped without touching the tables.
                    if (TextUtils.isEmpty(volume_name) || TextUtils.isEmpty(relative_path) ||
                            TextUtils.isEmpty(displayName)) {
                        continue;
                    }
                    file_path = FileHelper.buildPath(volume_name, relative_path, displayName);
                } else {
                    String path = cursor.getString(column_index_path);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    // Legacy rows can point at files that are already gone; they are skipped so no
                    // record is made for a file that can't be hashed.
                    if (!file.exists()) {
                        continue;
                    }
                    /// Size and modification time are taken from the file itself
                    size = file.length();
                    date = file.lastModified();
                    // The provider's display name may be empty, so the file's last path segment is
                    // used instead; a name that is still empty skips the row.
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = file.getName();
                        if (TextUtils.isEmpty(displayName)) {
                            continue;
                        }
                    }
                    file_path = path;
                    // getParentFile returns null for a path with no separator, and then
                    // folder_name stays empty.
                    File parentFile = file.getParentFile();
                    if (parentFile != null)
                        folder_name = parentFile.getName();
                }
                // The content URI built from _ID goes with each entry; on scoped storage it is the
                // only way processMediaEntry can read the bytes for the digest, and it is stored
                // on the record either way.
                processMediaEntry(
                        context,
                        video,
                        file_path,
                        size,
                        date,
                        folder_name,
                        displayName,
                        uri
                );
            }
        } finally {
            // The cursor is closed in finally, so it is released even when processMediaEntry
            // throws part-way through the scan.
            cursor.close();
        }
    }

    /**
     * True only when all four conditions hold: status is one of 12, 22, 41 or 42, the box item has
     * no rect1280 thumbnail, the box item is HEIF or video, and fewer than 3 thumbnail uploads
     * have been counted. For example status 22, a HEIF item, no thumbnail and a count of 2 give
     * true, while a count of 3 gives false. Callers set status 41 when it is true and 12
     * otherwise.
     */
    private static boolean isReusableType(int status, BoxMediaFile item, int thumbnailUploadCount) {
        return (status == 12
                || status == 22
                || status == 41
                || status == 42)
                && !item.hasRect1280Thumbnail()
                && (item.isHeif() || item.isVideo())
                && thumbnailUploadCount < 3;
    }

    /**
     * Deletes the old row when one is given, then updates the row with updated's id using
     * updated's values, all in one transaction. It returns false when the delete does not remove
     * exactly one row or when SQLite throws, and in both cases setTransactionSuccessful is
     * skipped, so endTransaction rolls the delete back. The update's row count is not checked, so
     * true only means that no step failed.
     */
    private static boolean replaceInTransaction(SQLiteDatabase db, String tableName, MediaFileRecord old, MediaFileRecord updated) {
        try {
            db.beginTransaction();
            if (old != null) {
                long oldId = old.getId();
                if (db.delete(tableName, "id=?", new String[]{String.valueOf(oldId)}) != 1) {
                    // Returning here before setTransactionSuccessful makes the finally block's
                    // endTransaction undo the whole transaction.
                    return false;
                }
            }
            long newId = updated.getId();
            db.update(tableName, updated.toContentValues(), "id=?", new String[]{String.valueOf(newId)});
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            // No SQLite change survives this path, because the transaction was never marked
            // successful before endTransaction ran.
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Uses the shared image database and the image_files table; this name must match the table the
     * ImageFileDao rows come from.
     */
    private static boolean replaceInImages(MediaFileRecord old, MediaFileRecord updated) {
        SQLiteDatabase db = ImageFilesDatabase.getInstance().getWritableDatabase();
        return replaceInTransaction(db, "image_files", old, updated);
    }

    /**
     * Uses the shared video database and the video_files table; this name must match the table the
     * VideoFileDao rows come from.
     */
    private static boolean replaceInVideos(MediaFileRecord old, MediaFileRecord updated) {
        SQLiteDatabase db = VideoFilesDatabase.getInstance().getWritableDatabase();
        return replaceInTransaction(db, "video_files", old, updated);
    }

    /**
     * Re-matches every image record with status 33 against box_media_files: the uniq_id is tried
     * first, and the md5 digest only when that finds nothing. With no match the record gets status
     * 51 and loses its uniq_id; a record that already carries the match's uniq_id only has a
     * missing digest filled in; otherwise it takes the match's uniq_id. The return value adds up
     * the DAO's update results for resets and relinks; digest backfills are not counted.
     */
    public static int relinkImages(Context context, ImageFileDao image) {
        Cursor cursor = image.queryByStatus(new String[]{"id", "uniq_id", "digest"}, 33, null);
        int n_updated = 0;
        if (cursor == null) {
            return 0;
        }
        try {
            int idx_id = cursor.getColumnIndexOrThrow("id");
            int idx_uniq_id = cursor.getColumnIndexOrThrow("uniq_id");
            int idx_digest = cursor.getColumnIndexOrThrow("digest");
            while (cursor.moveToNext()) {
                /// Read
                String uniqId = cursor.getString(idx_uniq_id);
                String digest = cursor.getString(idx_digest);
                // Records without a uniq_id are passed over, which also keeps the uniqId.equals
                // call below from seeing null.
                if (uniqId == null) {
                    continue;
                }
                /// Look up uniqId
                BoxMediaFile item1 = findFirstByUniqId(context, uniqId);
                /// Without a match and without a digest there is nothing more to look up
                if (item1 == null && digest == null) {
                    continue;
                }
                /// Search by md5
                BoxMediaFile item = item1;
                if (item1 == null) {
                    item = findFirstByMd5(context, digest);
                }
                long id = cursor.getLong(idx_id);
                if (item == null) {
                    /// No matching box file; reset the status and clear the uniq ID
                    ImageFileEntry entry = new ImageFileEntry();
                    entry.setId(id);
                    entry.setStatus(51);
                    entry.setUniqId(null);
                    n_updated += image.update(entry);
                    continue;
                }
                // Equal ids mean the record already points at this box file, found by its own
                // uniq_id or by an md5 match that carries the same uniq_id.
                if (uniqId.equals(item.getUniqId())) {
                    /// Already linked
                    if (digest == null) {
                        ImageFileEntry entry = new ImageFileEntry();
                        entry.setId(id);
                        // The digest comes from the box file's md5, so a later pass can fall back
                        // to md5 if the uniq_id lookup stops matching.
                        entry.setDigest(item.getMd5());
                        image.update(entry);
                    }
                    continue;
                }
                /// Link to the uniq ID of the matching box file
                ImageFileEntry entry = new ImageFileEntry();
                entry.setId(id);
                entry.setUniqId(item.getUniqId());
                // Only the uniq_id is changed here; the status stays at whatever the record
                // already has.
                n_updated += image.update(entry);
            }
            return n_updated;
        } finally {
            cursor.close();
        }
    }

    /**
     * Does the same as relinkImages but against the video table, with VideoFileEntry rows; a
     * change to either method has to be made to both, or images and videos will be relinked
     * differently.
     */
    public static int relinkVideos(Context context, VideoFileDao video) {
        Cursor cursor = video.queryByStatus(new String[]{"id", "uniq_id", "digest"}, 33, null);
        int n_updated = 0;
        if (cursor == null) {
            return 0;
        }
        try {
            int idx_id = cursor.getColumnIndexOrThrow("id");
            int idx_uniq_id = cursor.getColumnIndexOrThrow("uniq_id");
            int idx_digest = cursor.getColumnIndexOrThrow("digest");
            while (cursor.moveToNext()) {
                /// Read
                String uniqId = cursor.getString(idx_uniq_id);
                String digest = cursor.getString(idx_digest);
                // Records without a uniq_id are passed over, which also keeps the uniqId.equals
                // call below from seeing null.
                if (uniqId == null) {
                    continue;
                }
                /// Look up uniqId
                BoxMediaFile item1 = findFirstByUniqId(context, uniqId);
                /// Without a match and without a digest there is nothing more to look up
                if (item1 == null && digest == null) {
                    continue;
                }
                /// Search by md5
                BoxMediaFile item = item1;
                // The md5 fallback runs only after the uniq_id lookup missed, and the check above
                // ensures digest is then non-null.
                if (item1 == null) {
                    item = findFirstByMd5(context, digest);
                }
                long id = cursor.getLong(idx_id);
                if (item == null) {
                    /// No matching box file; reset the status and clear the uniq ID
                    VideoFileEntry entry = new VideoFileEntry();
                    entry.setId(id);
                    entry.setStatus(51);
                    entry.setUniqId(null);
                    n_updated += video.update(entry);
                    continue;
                }
                if (uniqId.equals(item.getUniqId())) {
                    /// Already linked
                    if (digest == null) {
                        VideoFileEntry entry = new VideoFileEntry();
                        entry.setId(id);
                        entry.setDigest(item.getMd5());
                        video.update(entry);
                    }
                    continue;
                }
                /// Link to the uniq ID of the matching box file
                VideoFileEntry entry = new VideoFileEntry();
                entry.setId(id);
                entry.setUniqId(item.getUniqId());
                // Only the uniq_id is changed here; the status stays at whatever the record
                // already has.
                n_updated += video.update(entry);
            }
            return n_updated;
        } finally {
            cursor.close();
        }
    }

    /**
     * For a file that has no local record yet, finds the local record already linked to a box file
     * with the same md5 and rewrites that record, keeping its id, with the new path, size, time,
     * folder, digest and content URI. The new status is 41 when isReusableType holds for the old
     * status, and 12 otherwise. It returns false when the digest is null, no box file matches, no
     * local record has that uniq_id, or the DAO is neither type; processMediaEntry then inserts a
     * new record instead.
     */
    private static boolean restoreExistingRecord(Context context, MediaFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, String digest, String item_uri) {
        if (digest == null) {
            return false;
        }
        List<BoxMediaFile> boxItems = findAllByMd5(context, digest);
        if (boxItems.isEmpty()) {
            return false;
        }
        // When several box files share the md5, only the first row the query returns is used, and
        // the order is not specified.
        BoxMediaFile item = boxItems.get(0);
        Cursor cursor = dao.queryByUniqId(new String[]{"id", "path", "size", "modified_time", "status", "sid", "uniq_id", "content_uri"}, item.getUniqId(), null);
        try {
            // A null cursor and an empty result both end here; the finally block still closes a
            // non-null cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            int col_index_id = cursor.getColumnIndexOrThrow("id");
            long id = cursor.getLong(col_index_id);
            int col_index_status = cursor.getColumnIndexOrThrow("status");
            int status = cursor.getInt(col_index_status);
            // A record already stored at this exact path, time and size would be deleted in the
            // same transaction; processMediaEntry only gets here after the same lookup returned
            // null.
            MediaFileRecord old = dao.findByPathAndTime(file_path, modified_time, byte_size);
            if (dao instanceof ImageFileDao) {
                ImageFileEntry newRecord = new ImageFileEntry();
                newRecord.setId(id);
                newRecord.setPath(file_path);
                newRecord.setSize(byte_size);
                newRecord.setModifiedTime(modified_time);
                newRecord.setAlbumName(parent_folder_name);
                newRecord.setDigest(digest);
                newRecord.setScreeningFlag(0);
                newRecord.setContentUri(item_uri);
                ImageFileDao imageDao = (ImageFileDao) dao;
                // The thumbnail upload count and the status both come from the row being
                // overwritten, not from the new file.
                int thumbnailUploadCount = imageDao.getThumbnailUploadCount(id);
                if (isReusableType(status, item, thumbnailUploadCount)) {
                    newRecord.setStatus(41);
                } else {
                    newRecord.setStatus(12);
                }
                // This runs the delete of old, if any, and the overwrite of row id as one
                // transaction; its result becomes the restore result.
                return replaceInImages(old, newRecord);
            }
            if (dao instanceof VideoFileDao) {
                VideoFileEntry newRecord = new VideoFileEntry();
                newRecord.setId(id);
                newRecord.setPath(file_path);
                newRecord.setSize(byte_size);
                newRecord.setModifiedTime(modified_time);
                newRecord.setAlbumName(parent_folder_name);
                newRecord.setDigest(digest);
                newRecord.setScreeningFlag(0);
                newRecord.setContentUri(item_uri);
                VideoFileDao videoDao = (VideoFileDao) dao;
                int thumbnailUploadCount = videoDao.getThumbnailUploadCount(id);
                if (isReusableType(status, item, thumbnailUploadCount)) {
                    newRecord.setStatus(41);
                } else {
                    newRecord.setStatus(12);
                }
                return replaceInVideos(old, newRecord);
            }
            return false;
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Decides what one scanned file does to the local table. Empty paths, the legacy app data
     * folder, the app's own folder (apart from its restore subfolder), names starting with a dot
     * and zero-byte files are skipped. The digest is taken from a record with the same path, time
     * and size, or computed from the file or content URI. What happens next depends on whether
     * that record exists and on its status.
     */
    @TargetApi(29)
    private static void processMediaEntry(Context context, MediaFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, String display_name, Uri content_uri) {
        if (TextUtils.isEmpty(file_path)) {
            return;
        }
        if (isLegacyAppDir(file_path)) {
            return;
        }
        if (isInAppFolder(context, file_path)) {
            return;
        }
        // display_name is never null or empty here, because both scan methods skip or fill in rows
        // without a name.
        if (display_name.startsWith(".")) { ///Skip hidden files
            return;
        }
        if (byte_size == 0) { ///Skip empty files
            return;
        }
        String item_uri = content_uri.toString();
        /// Get the MD5
        MediaFileRecord pre = dao.findByPathAndTime(file_path, modified_time, byte_size);
        String digest = (pre != null ? pre.getDigest() : null);
        if (digest == null) {
            if (StorageUtils.isLegacyExternalStorage()) {
                /// Read from the file
                try {
                    File localFile = new File(file_path);
                    digest = StreamDigest.md5OfFile(localFile);
                } catch (FileNotFoundException e) {
                    // The file disappeared between the scan and the hash; nothing is recorded for
                    // it on this pass.
                    return;
                }
            } else {
                /// Read the original content through the content resolver
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    // setRequireOriginal asks for the original bytes instead of a redacted copy,
                    // so the hash is over the same content whatever access the app has to location
                    // metadata.
                    Uri important_uri = MediaStore.setRequireOriginal(content_uri);
                    digest = StreamDigest.md5OfUri(contentResolver, important_uri);
                } catch (FileNotFoundException e) {
                    // As in the legacy branch, a file that can't be opened is skipped on this pass
                    // without any record change.
                    return;
                } catch (UnsupportedOperationException e) {
                    /// The digest stays null
                }
            }
        }
        // For a new file, a restore is tried only when some box file has this digest; in every
        // other case a fresh record with status 1 and no uniq_id is inserted.
        if (pre == null) {
            /// Check whether box_media_files has a file with this digest
            if (hasMd5(context, digest)) {
                /// Attempt restore
                if (restoreExistingRecord(context, dao, file_path, byte_size, modified_time, parent_folder_name, digest, item_uri)) {
                    return;
                }
            }
            /// Insert a new record
            upsertEntry(dao, file_path, byte_size, modified_time, parent_folder_name, null, digest, item_uri);
            return;
        }
        // These four statuses are the same set that isReusableType accepts; records in them are
        // checked against box_media_files again.
        if (pre.getStatus() == 12
                || pre.getStatus() == 22
                || pre.getStatus() == 41
                || pre.getStatus() == 42) {
            // A null stored digest means one was just computed above, so it is kept on the record
            // that the following updates write back.
            if (pre.getDigest() == null && digest != null) {
                pre.setDigest(digest);
            }
            /// Look up by uniqId
            BoxMediaFile item1 = findFirstByUniqId(context, pre.getUniqId());
            // When neither the uniq_id nor a digest can find a box file, only the status,
            // screening flag and URI are refreshed.
            if (item1 == null && digest == null) {
                updateRecord(context, dao, pre, item_uri);
                return;
            }
            /// Search by md5
            BoxMediaFile item = item1;
            if (item1 == null) {
                item = findFirstByMd5(context, digest);
            }
            if (item == null) {
                /// No matching box file; reset the status and clear the uniq ID
                markEntryMissing(dao, pre, item_uri);
                return;
            }
            if (item.getUniqId().equals(pre.getUniqId())) {
                // Still linked to the same box file: updateRecord works out status 41 or 12 again
                // and refreshes the URI.
                updateRecord(context, dao, pre, item_uri);
                return;
            }
            /// Link to the uniq ID of the matching box file
            pre.setUniqId(item.getUniqId());
            upsertEntry(dao, file_path, byte_size, modified_time, parent_folder_name, pre, digest, item_uri);
            return;
        }
        if (pre.getStatus() == 52) {
            // Status 52 is written again, with the screening flag cleared and the content URI
            // refreshed.
            markEntryRemoved(dao, pre, item_uri);
            return;
        }
        if (pre.getStatus() == 51) {
            // Status 51 records are left as they are, and their content URI is not refreshed
            // either.
            return;
        }
        // Any other status returns the record to status 1 with the current digest and URI; a
        // status-3 record that has a uniq_id also loses it.
        upsertEntry(dao, file_path, byte_size, modified_time, parent_folder_name, pre, digest, item_uri);
    }

    /**
     * Updates the status, screening flag and content URI of an existing record
     */
    private static void updateRecord(Context context, MediaFileDao dao, MediaFileRecord record, String itemUri) {
        // A DAO that is neither an ImageFileDao nor a VideoFileDao is ignored and no update is
        // made.
        if (dao instanceof ImageFileDao) {
            updateImageRecord(context, (ImageFileDao) dao, record, itemUri);
        } else if (dao instanceof VideoFileDao) {
            updateVideoRecord(context, (VideoFileDao) dao, record, itemUri);
        }
    }

    /**
     * Sets status 41 when isDownloadedDuplicate holds for the record, and 12 otherwise, then
     * clears the screening flag, stores the URI and writes the row; a record of another type is
     * left untouched.
     */
    private static void updateImageRecord(Context context, ImageFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof ImageFileEntry)) {
            return;
        }
        ImageFileEntry imgRecord = (ImageFileEntry) record;
        // The record's current status feeds the check, so a record at 41 stays at 41 while the box
        // file still has no rect1280 thumbnail and fewer than 3 uploads have been counted.
        if (isDownloadedDuplicate(context, imgRecord.getUniqId(), imgRecord.getStatus(), imgRecord.getThumbnailUploadCount())) {
            imgRecord.setStatus(41);
        } else {
            imgRecord.setStatus(12);
        }
        imgRecord.setScreeningFlag(0);
        imgRecord.setContentUri(itemUri);
        dao.update(imgRecord);
    }

    /**
     * Does the same as updateImageRecord for video records, using the video entry's own uniq_id,
     * status and thumbnail upload count.
     */
    private static void updateVideoRecord(Context context, VideoFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof VideoFileEntry)) {
            return;
        }
        VideoFileEntry vidRecord = (VideoFileEntry) record;
        if (isDownloadedDuplicate(context, vidRecord.getUniqId(), vidRecord.getStatus(), vidRecord.getThumbnailUploadCount())) {
            vidRecord.setStatus(41);
        } else {
            vidRecord.setStatus(12);
        }
        vidRecord.setScreeningFlag(0);
        vidRecord.setContentUri(itemUri);
        dao.update(vidRecord);
    }

    /**
     * Sends the status-52 rewrite to the image or video variant according to the DAO type; any
     * other DAO is ignored.
     */
    private static void markEntryRemoved(MediaFileDao dao, MediaFileRecord record, String itemUri) {
        if (dao instanceof ImageFileDao) {
            markImageRemoved((ImageFileDao) dao, record, itemUri);
        } else if (dao instanceof VideoFileDao) {
            markVideoRemoved((VideoFileDao) dao, record, itemUri);
        }
    }

    /**
     * Keeps status 52 but clears the screening flag and stores the latest content URI, so the row
     * follows the file's current MediaStore id.
     */
    private static void markImageRemoved(ImageFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof ImageFileEntry)) {
            return;
        }
        ImageFileEntry imgRecord = (ImageFileEntry) record;
        imgRecord.setStatus(52);
        imgRecord.setScreeningFlag(0);
        imgRecord.setContentUri(itemUri);
        dao.update(imgRecord);
    }

    /**
     * Does the same as markImageRemoved for video records; a record of another type is left
     * untouched.
     */
    private static void markVideoRemoved(VideoFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof VideoFileEntry)) {
            return;
        }
        VideoFileEntry vidRecord = (VideoFileEntry) record;
        vidRecord.setStatus(52);
        vidRecord.setScreeningFlag(0);
        vidRecord.setContentUri(itemUri);
        dao.update(vidRecord);
    }

    /**
     * Sends the status-51 reset to the image or video variant according to the DAO type; any other
     * DAO is ignored.
     */
    private static void markEntryMissing(MediaFileDao dao, MediaFileRecord record, String itemUri) {
        if (dao instanceof ImageFileDao) {
            markImageMissing((ImageFileDao) dao, record, itemUri);
        } else if (dao instanceof VideoFileDao) {
            markVideoMissing((VideoFileDao) dao, record, itemUri);
        }
    }

    /**
     * Status 51 with a null uniq_id is the same result relinkImages writes when nothing matches,
     * so both paths leave the record in one state.
     */
    private static void markImageMissing(ImageFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof ImageFileEntry)) {
            return;
        }
        ImageFileEntry imgRecord = (ImageFileEntry) record;
        imgRecord.setStatus(51);
        imgRecord.setUniqId(null);
        imgRecord.setScreeningFlag(0);
        imgRecord.setContentUri(itemUri);
        dao.update(imgRecord);
    }

    /**
     * Does the same as markImageMissing for video records, clearing the uniq_id so no later lookup
     * starts from the old link.
     */
    private static void markVideoMissing(VideoFileDao dao, MediaFileRecord record, String itemUri) {
        if (!(record instanceof VideoFileEntry)) {
            return;
        }
        VideoFileEntry vidRecord = (VideoFileEntry) record;
        vidRecord.setStatus(51);
        vidRecord.setUniqId(null);
        vidRecord.setScreeningFlag(0);
        vidRecord.setContentUri(itemUri);
        dao.update(vidRecord);
    }

    /**
     * The thumbnail reset flag is always false through this entry point, so the video upload count
     * is kept.
     */
    private static void upsertEntry(MediaFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, MediaFileRecord record, String digest, String itemUri) {
        upsertEntryWithFlag(dao, file_path, byte_size, modified_time, parent_folder_name, record, digest, itemUri, false);
    }

    /**
     * Only upsertVideo takes the flag; image records have no thumbnail reset here.
     */
    private static void upsertEntryWithFlag(MediaFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, MediaFileRecord record, String digest, String itemUri, boolean resetThumbnailCount) {
        if (dao instanceof ImageFileDao) {
            upsertImage((ImageFileDao) dao, file_path, byte_size, modified_time, parent_folder_name, record, digest, itemUri);
        } else if (dao instanceof VideoFileDao) {
            upsertVideo((VideoFileDao) dao, file_path, byte_size, modified_time, parent_folder_name, record, digest, itemUri, resetThumbnailCount);
        }
    }

    /**
     * With no record a new row is inserted with status 1 and no uniq_id; with an existing one,
     * status 1, digest, cleared screening flag and URI are written. Path, size, time and folder
     * are only used for the insert and are not copied onto an existing record.
     */
    private static void upsertImage(ImageFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, MediaFileRecord record, String digest, String itemUri) {
        boolean insert = (record == null);
        if (insert) {
            ImageFileEntry newRecord = new ImageFileEntry();
            newRecord.setPath(file_path);
            newRecord.setSize(byte_size);
            newRecord.setModifiedTime(modified_time);
            newRecord.setAlbumName(parent_folder_name);
            newRecord.setStatus(1);
            newRecord.setDigest(digest);
            newRecord.setScreeningFlag(0);
            newRecord.setContentUri(itemUri);
            dao.insert(newRecord);
            return;
        }
        if (record instanceof ImageFileEntry) {
            ImageFileEntry imgRecord = (ImageFileEntry) record;
            // A status-3 record that still has a uniq_id loses it when it goes back to status 1.
            if (imgRecord.getStatus() == 3 && imgRecord.getUniqId() != null) {
                imgRecord.setUniqId(null);
            }
            imgRecord.setStatus(1);
            imgRecord.setDigest(digest);
            imgRecord.setScreeningFlag(0);
            imgRecord.setContentUri(itemUri);
            dao.update(imgRecord);
        }
    }

    /**
     * Does the same as upsertImage for video records and, when resetThumbnailCount is true, also
     * sets the thumbnail upload count back to 0 on an existing record.
     */
    private static void upsertVideo(VideoFileDao dao, String file_path, long byte_size, long modified_time, String parent_folder_name, MediaFileRecord record, String digest, String itemUri, boolean resetThumbnailCount) {
        boolean insert = (record == null);
        if (insert) {
            VideoFileEntry newRecord = new VideoFileEntry();
            newRecord.setPath(file_path);
            newRecord.setSize(byte_size);
            newRecord.setModifiedTime(modified_time);
            newRecord.setAlbumName(parent_folder_name);
            newRecord.setStatus(1);
            newRecord.setDigest(digest);
            newRecord.setScreeningFlag(0);
            newRecord.setContentUri(itemUri);
            dao.insert(newRecord);
            return;
        }
        if (record instanceof VideoFileEntry) {
            VideoFileEntry vidRecord = (VideoFileEntry) record;
            // A status-3 record that still has a uniq_id loses it when it goes back to status 1.
            if (vidRecord.getStatus() == 3 && vidRecord.getUniqId() != null) {
                vidRecord.setUniqId(null);
            }
            vidRecord.setStatus(1);
            vidRecord.setDigest(digest);
            vidRecord.setScreeningFlag(0);
            vidRecord.setContentUri(itemUri);
            if (resetThumbnailCount) {
                vidRecord.setThumbnailUploadCount(0);
            }
            dao.update(vidRecord);
        }
    }

    /**
     * Returns null when no box file has this md5; when several do, it takes the first in the
     * query's unspecified order.
     */
    private static BoxMediaFile findFirstByMd5(Context context, String md5) {
        List<BoxMediaFile> items = findAllByMd5(context, md5);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Returns null when no box file has this uniq_id; readFiles closes the cursor in both cases.
     */
    private static BoxMediaFile findFirstByUniqId(Context context, String uniqId) {
        List<BoxMediaFile> list = readFiles(queryByUniqId(context, uniqId));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Turns every row of a box_media_files cursor into a BoxMediaFile and always closes the
     * cursor, so callers pass in a fresh query and don't use it again. A null or empty cursor
     * gives an empty list, never null.
     */
    private static List<BoxMediaFile> readFiles(Cursor cursor) {
        List<BoxMediaFile> list = new ArrayList<>();
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return list;
            }
            do {
                // Column indexes are looked up again on each row; a missing column throws
                // IllegalArgumentException, and the finally block still closes the cursor.
                int col_index = cursor.getColumnIndexOrThrow("id");
                long mediaFileId = cursor.getLong(col_index);
                col_index = cursor.getColumnIndexOrThrow("uniq_id");
                String uniqId = cursor.getString(col_index);
                col_index = cursor.getColumnIndexOrThrow("file_name");
                String fileName = cursor.getString(col_index);
                col_index = cursor.getColumnIndexOrThrow("file_type");
                int fileType = cursor.getInt(col_index);
                col_index = cursor.getColumnIndexOrThrow("path");
                String path = cursor.getString(col_index);
                col_index = cursor.getColumnIndexOrThrow("size");
                long size = cursor.getLong(col_index);
                col_index = cursor.getColumnIndexOrThrow("modified_time");
                long modifiedTime = cursor.getLong(col_index);
                col_index = cursor.getColumnIndexOrThrow("shooting_time");
                long shootingTime = cursor.getLong(col_index);
                col_index = cursor.getColumnIndexOrThrow("md5");
                String md5 = cursor.getString(col_index);
                col_index = cursor.getColumnIndexOrThrow("rect1280_thumbnail_existence");
                int rect1280ThumbnailExistence = cursor.getInt(col_index);
                col_index = cursor.getColumnIndexOrThrow("sid");
                String sid = cursor.getString(col_index);
                BoxMediaFile item = new BoxMediaFile();
                item.setId(mediaFileId);
                item.setUniqId(uniqId);
                item.setFileName(fileName);
                item.setFileType(fileType);
                item.setPath(path);
                item.setSize(size);
                item.setModifiedTime(modifiedTime);
                item.setShootingTime(shootingTime);
                item.setMd5(md5);
                item.setRect1280ThumbnailExistence(rect1280ThumbnailExistence);
                item.setSid(sid);
                list.add(item);
            } while (cursor.moveToNext());
            return list;
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Finds every box file with this md5, possibly none, in query order.
     */
    private static List<BoxMediaFile> findAllByMd5(Context context, String md5) {
        return readFiles(queryByMd5(context, md5));
    }

    /**
     * Counts matching rows instead of reading them, and returns false at once for a null digest,
     * so a file whose hash could not be read never starts a restore.
     */
    private static boolean hasMd5(Context context, String md5) {
        if (md5 == null) {
            return false;
        }
        SQLiteDatabase database = MediaFilesDbHelper.getInstance(context).getWritableDatabase();
        String table_name = "box_media_files";
        String filter = "md5 = ?";
        String[] args = new String[]{md5};
        long num_rows = DatabaseUtils.queryNumEntries(database, table_name, filter, args);
        return num_rows > 0;
    }

    /**
     * Returns false when the uniq_id is empty or matches no box file; otherwise the box file's
     * thumbnail state and HEIF or video type decide together with the status and upload count.
     */
    private static boolean isDownloadedDuplicate(Context context, String uniqId, int status, int thumbnailUploadCount) {
        if (uniqId.isEmpty()) {
            return false;
        }
        BoxMediaFile item = findFirstByUniqId(context, uniqId);
        if (item == null) {
            return false;
        }
        return isReusableType(status, item, thumbnailUploadCount);
    }

    /**
     * Tells whether a path lies in the app's own media folder, so the app doesn't import its own
     * files. On scoped storage the folder is "/external_primary/DCIM/" plus the app name; on
     * legacy storage it is the download directory's absolute path. The restore subfolder is
     * excepted, e.g. with folder "/external_primary/DCIM/App" the path
     * "/external_primary/DCIM/App/Restore/a.jpg" gives false and
     * "/external_primary/DCIM/App/a.jpg" gives true, if the restore string is "Restore".
     */
    static boolean isInAppFolder(Context context, String file_path) {
        String box_dir = null;
        if (!StorageUtils.isLegacyExternalStorage()) {
            final String volumeNameExternalPrimary = "external_primary";
            box_dir = String.format("/%s/DCIM/%s", volumeNameExternalPrimary, context.getString(R.string.app_name_full));
        } else {
            File file = DownloadService.getDownloadDirectory(context);
            box_dir = file.getAbsolutePath();
        }
        // This check has to come before the broader prefix test, because every restore path also
        // starts with box_dir.
        if ( file_path.startsWith(box_dir + "/" + context.getString(R.string.restore)) ) {
            return false;
        }
        return file_path.startsWith(box_dir);
    }

    /**
     * Always false from API 29 on; below it, true for any path that starts with legacyDataDir.
     */
    private static boolean isLegacyAppDir(String file_path) {
        if ( Build.VERSION.SDK_INT >= 29 ) {
            return false;
        }
        return file_path.startsWith(legacyDataDir);
    }

    /**
     * Returns an open cursor over every column in BoxMediaFileContract for rows with this md5; the
     * caller has to close it, which readFiles does.
     */
    private static Cursor queryByMd5(Context context, String md5) {
        SQLiteDatabase database = MediaFilesDbHelper.getInstance(context).getWritableDatabase();
        String table_name = "box_media_files";
        String filter = "md5 = ?";
        String[] args = new String[]{md5};
        Cursor cursor = database.query(table_name, BoxMediaFileContract.columns, filter, args, null, null, null);
        return cursor;
    }

    /**
     * Returns an open cursor over every column in BoxMediaFileContract for rows with this uniq_id;
     * the caller has to close it, which readFiles does.
     */
    private static Cursor queryByUniqId(Context context, String uniqId) {
        SQLiteDatabase database = MediaFilesDbHelper.getInstance(context).getWritableDatabase();
        String table_name = "box_media_files";
        String filter = "uniq_id = ?";
        String[] args = new String[]{uniqId};
        Cursor cursor = database.query(table_name, BoxMediaFileContract.columns, filter, args, null, null, null);
        return cursor;
    }

    /**
     * Does the same as scanVideos for the external image collection, passing each usable row to
     * processMediaEntry with the image DAO; changes to the row handling have to be made to both
     * methods.
     */
    public static void scanImages(Context context, ImageFileDao photo) {
        ContentResolver resolver = context.getContentResolver();
        final String[] media_columns = ( !StorageUtils.isLegacyExternalStorage() ? scopedColumns : legacyColumns );
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media_columns, null, null, MediaStore.MediaColumns.DATE_MODIFIED);
        if (cursor == null) {
            return;
        }
        try {
            int column_index_album_name = -1;
            int column_index_path = -1;
            int column_index_volume_name = -1;
            int column_index_relative_path = -1;
            if ( !StorageUtils.isLegacyExternalStorage() ) {
                column_index_volume_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.VOLUME_NAME);
                column_index_relative_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
                // Only the scoped-storage indexes are filled in here; column_index_path stays -1
                // and is never read in this mode.
                column_index_album_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            } else {
                column_index_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            }
            int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int column_index_date_modified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int column_index_size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int column_index_display_name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(column_index_id));
                // Seconds are scaled to milliseconds so they match File.lastModified in the legacy
                // branch and the record lookup by exact time.
                long date = cursor.getLong(column_index_date_modified) * 1000;
                long size = cursor.getLong(column_index_size);
                String folder_name = "";
                String file_path = "";
                String displayName = cursor.getString(column_index_display_name);
                if ( !StorageUtils.isLegacyExternalStorage() ) {
                    String volume_name = cursor.getString(column_index_volume_name);
                    String relative_path = cursor.getString(column_index_relative_path);
                    if (cursor.getString(column_index_album_name) != null) {
                        folder_name = cursor.getString(column_index_album_name);
                    }
                    // Without volume, relative path and display name no path can be built, so the
                    // row is skipped.
                    if (TextUtils.isEmpty(volume_name) || TextUtils.isEmpty(relative_path) ||
                            TextUtils.isEmpty(displayName)) {
                        continue;
                    }
                    file_path = FileHelper.buildPath(volume_name, relative_path, displayName);
                } else {
                    String path = cursor.getString(column_index_path);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    // Stale MediaStore rows whose file is gone are skipped before any size or time
                    // is read from disk.
                    if (!file.exists()) {
                        continue;
                    }
                    /// Size and modification time are taken from the file itself
                    size = file.length();
                    date = file.lastModified();
                    // An empty provider name falls back to the file's own name; if that is empty
                    // too the row is skipped, so processMediaEntry always gets a name.
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = file.getName();
                        if (TextUtils.isEmpty(displayName)) {
                            continue;
                        }
                    }
                    file_path = path;
                    File parentFile = file.getParentFile();
                    if (parentFile != null)
                        folder_name = parentFile.getName();
                }
                // The content URI is built from the image collection, so the stored URI and the
                // scoped-storage hash both refer to the image entry.
                processMediaEntry(
                        context,
                        photo,
                        file_path,
                        size,
                        date,
                        folder_name,
                        displayName,
                        uri
                );
            }
        } finally {
            // The cursor is closed in finally even if processing one image throws.
            cursor.close();
        }
    }

}
