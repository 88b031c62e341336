/*
 * Exports the requested media categories (address book, photos, movies) from the cache DAOs into
 * TSV files in the app's private files directory. It zips them into categories.meta and keeps one
 * key/count/size entry per exported category. exportSummary later writes those entries into
 * summary.tsv and zips it as summary.meta. exportCategories must run first on the same instance
 * because the entries live in instance state, and each further call appends more entries.
 */
package app.backup2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.cache.db.ImageFileDao;
import app.cache.db.MediaFileDao;
import app.cache.db.VcfFileDao;
import app.cache.db.VideoFileDao;
import app.io.FileHelper;
import app.io.IoUtils;
import app.util.ZipUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryExporter {
    /**
     * The header order matches the order of values written for each entry in exportSummary.
     */
    public static final String[] SUMMARY_COLUMNS = {"key", "count", "size", "uniq_id", "parent_uniq_id"};

    public static final String[] ADDRESSBOOK_COLUMNS = {"uniq_id"};
    /**
     * file_name and album_name are not queried directly; both are derived from the queried path
     * column.
     */
    public static final String[] PHOTO_COLUMNS = {"uniq_id", "file_name", "album_name"};
    public static final String[] MOVIE_COLUMNS = {"uniq_id", "file_name", "album_name"};

    public static final String[] ADDRESSBOOK_QUERY_COLUMNS = {"uniq_id", "size"};
    /**
     * These projections are what the cursor columns are looked up by name against in the export
     * methods.
     */
    public static final String[] PHOTO_QUERY_COLUMNS = {"uniq_id", "path", "size"};
    public static final String[] MOVIE_QUERY_COLUMNS = {"uniq_id", "path", "size"};

    private Context context;
    /**
     * Codes 0, 1 and 2 are dispatched in exportCategories; any other value is skipped without
     * error.
     */
    private int[] mediaTypes;
    /**
     * Gets an entry only for a category that produced a file, so the summary rows line up with the
     * zipped TSVs.
     */
    private ArrayList<HashMap<String, String>> entries;

    // file statuses passed to queryByStatuses
    private static final int[] QUERY_TYPES_ALL = {22, 2, 12, 33, 41, 42};

    /**
     * Used only by the address book query; photos and movies pass the full list.
     */
    private static final int[] QUERY_TYPES_SHORT = {22, 2, 12};

    public CategoryExporter(Context context, int... mediaTypes) {
        this.context = context;
        this.mediaTypes = mediaTypes;
        this.entries = new ArrayList<HashMap<String, String>>();
    }

    /**
     * Writes one row per cursor row and sums sizes as it goes; for example rows of size 100, 200
     * and 50 give count "3" and size "350". It returns null with the entry left empty when there
     * is no cursor or no row, and exportCategories then drops that entry.
     */
    private File exportPhotos(HashMap<String, String> entry) throws IOException {
        MediaFileDao dao = new ImageFileDao();
        Cursor cursor = dao.queryByStatuses(PHOTO_QUERY_COLUMNS, QUERY_TYPES_ALL, null);
        if (cursor == null) {
            return null;
        }

        TsvWriter writer = null;

        try {
            // Checked before the file is created, so an empty category leaves no header-only
            // photo.tsv behind.
            if (cursor.getCount() == 0) {
                return null;
            }

            File output = context.getFileStreamPath("photo.tsv");
            writer = new TsvWriter(output, PHOTO_COLUMNS);
            int idxUniqId = cursor.getColumnIndex("uniq_id");
            int idxPath = cursor.getColumnIndex("path");
            int idxSize = cursor.getColumnIndex("size");
            long count = 0;
            long size = 0;
            // The cursor starts before the first row, so moveToNext visits every row including the
            // first.
            while (cursor.moveToNext()) {
                String uniqId = cursor.getString(idxUniqId);
                String path = cursor.getString(idxPath);
                count++;
                size += cursor.getLong(idxSize);

                String[] values = new String[PHOTO_COLUMNS.length];
                values[0] = uniqId;
                values[1] = FileHelper.getFileName(path);
                values[2] = FileHelper.getAlbumName(path);
                writer.writeRow(values);
            }

            entry.put("key", FileHelper.getKey("photo.tsv"));
            entry.put("count", String.valueOf(count));
            entry.put("size", String.valueOf(size));

            return output;
        } finally {
            // Closing the writer flushes the buffered rows to photo.tsv before the caller zips it;
            // the finally also releases the cursor when a write throws.
            IoUtils.close(writer);
            cursor.close();
        }
    }

    /**
     * Exports only the first row, which with the modified_time DESC ordering is the most recently
     * modified entry; count is therefore always 1 and size is that single row's size.
     */
    private File exportAddressBook(HashMap<String, String> entry) throws IOException {
        MediaFileDao dao = new VcfFileDao();
        Cursor cursor = dao.queryByStatuses(ADDRESSBOOK_QUERY_COLUMNS, QUERY_TYPES_SHORT, "modified_time DESC");
        if (cursor == null) {
            return null;
        }

        TsvWriter writer = null;

        try {
            // moveToFirst positions the cursor so the column reads below refer to the first row.
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                return null;
            }

            File output = context.getFileStreamPath("addressbook.tsv");
            writer = new TsvWriter(output, ADDRESSBOOK_COLUMNS);
            int idxSize = cursor.getColumnIndex("size");
            String[] values = new String[ADDRESSBOOK_COLUMNS.length];
            // Index 0 is uniq_id because it is first in ADDRESSBOOK_QUERY_COLUMNS.
            values[0] = cursor.getString(0);
            writer.writeRow(values);
            entry.put("key", FileHelper.getKey("addressbook.tsv"));
            entry.put("count", String.valueOf(1));
            entry.put("size", String.valueOf(cursor.getLong(idxSize)));

            return output;
        } finally {
            IoUtils.close(writer);
            cursor.close();
        }
    }

    /**
     * Same flow as exportPhotos, over the video DAO, writing movie.tsv.
     */
    private File exportMovies(HashMap<String, String> entry) throws IOException {
        MediaFileDao dao = new VideoFileDao();
        Cursor cursor = dao.queryByStatuses(MOVIE_QUERY_COLUMNS, QUERY_TYPES_ALL, null);
        if (cursor == null) {
            return null;
        }

        TsvWriter writer = null;

        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            File output = context.getFileStreamPath("movie.tsv");
            writer = new TsvWriter(output, MOVIE_COLUMNS);
            int idxUniqId = cursor.getColumnIndex("uniq_id");
            int idxPath = cursor.getColumnIndex("path");
            int idxSize = cursor.getColumnIndex("size");
            long count = 0;
            long size = 0;
            while (cursor.moveToNext()) {
                String uniqId = cursor.getString(idxUniqId);
                String path = cursor.getString(idxPath);
                count++;
                size += cursor.getLong(idxSize);

                String[] values = new String[MOVIE_COLUMNS.length];
                values[0] = uniqId;
                values[1] = FileHelper.getFileName(path);
                values[2] = FileHelper.getAlbumName(path);
                writer.writeRow(values);
            }

            entry.put("key", FileHelper.getKey("movie.tsv"));
            entry.put("count", String.valueOf(count));
            entry.put("size", String.valueOf(size));

            return output;
        } finally {
            IoUtils.close(writer);
            cursor.close();
        }
    }

    /**
     * Output order follows the order of mediaTypes. Returns null when no category produced a file,
     * and in that case no zip is written.
     */
    public File exportCategories() throws IOException {
        ArrayList<File> outputs = new ArrayList<File>();

        for (int i = 0; i < mediaTypes.length; i++) {
            int mediaType = mediaTypes[i];
            HashMap<String, String> entry = new HashMap<String, String>();
            File result = null;
            // 0: address book, 1: photos, 2: movies
            if (mediaType == 0) {
                result = exportAddressBook(entry);
            } else if (mediaType == 1) {
                result = exportPhotos(entry);
            } else if (mediaType == 2) {
                result = exportMovies(entry);
            }

            if (result != null) {
                outputs.add(result);
                entries.add(entry);
            }
        }

        if (outputs.size() == 0) {
            return null;
        }

        File metadata = new File(context.getFilesDir(), "categories.meta");
        try {
            ZipUtils.zip(metadata, outputs);
        } finally {
            // The TSVs are deleted whether or not zipping succeeds, so after a failure the
            // exception propagates and no intermediate files remain.
            for (File file : outputs) {
                file.delete();
            }
        }

        return metadata;
    }

    /**
     * The header is always written, but rows only when uniqId is non-null. Every row repeats the
     * same uniqId and parentUniqId; for example a photo entry of count 3 and size 350 with ids "A"
     * and "P" becomes the key, 3, 350, A, P joined by tabs.
     */
    public File exportSummary(String uniqId, String parentUniqId) throws IOException {
        BufferedWriter writer = null;

        try {
            // openFileOutput writes to the same directory that getFileStreamPath resolves below,
            // and MODE_PRIVATE replaces any earlier summary.tsv.
            writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("summary.tsv", Context.MODE_PRIVATE)));
            writer.write(TextUtils.join("\t", SUMMARY_COLUMNS));
            writer.newLine();

            if (uniqId != null) {
                for (HashMap<String, String> entry : entries) {
                    writer.write(TextUtils.join("\t", new String[] {
                            entry.get("key"),
                            entry.get("count"),
                            entry.get("size"),
                            uniqId,
                            parentUniqId,
                    }));
                    writer.newLine();
                }
            }
        } finally {
            IoUtils.close(writer);
        }

        // summary.tsv is zipped alone and then deleted, leaving only summary.meta.
        ArrayList<File> outputs = new ArrayList<File>();
        outputs.add(context.getFileStreamPath("summary.tsv"));

        File metadata = new File(context.getFilesDir(), "summary.meta");
        try {
            ZipUtils.zip(metadata, outputs);
        } finally {
            for (File file : outputs) {
                file.delete();
            }
        }

        return metadata;
    }
}
