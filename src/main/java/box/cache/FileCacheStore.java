/*
 * Keeps cache items as files in directories supplied by a CachePathProvider. An entry's file is a
 * zip archive whose manifest.json lists its content files: getSourcePaths unzips it into a temp_
 * sibling and returns the listed paths, exportTo copies those files into an output directory, and
 * isCleared removes the temp copy, so it has to be called after either of them. Thumbnail entries
 * are made instead by scaling an image, saving it as JPEG at a work path and renaming it onto the
 * item path. Counting, sizing and emptying walk each item's directory.
 */
package box.cache;

import static app.util.Preconditions.checkNotNull;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import app.files.FileHelper;
import app.storage.path.CachePathProvider;
import app.util.BitmapUtils;
import app.util.StreamUtils;
import app.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCacheStore implements CacheStore {

    private final CachePathProvider settings;
    private final Context context;

    private static final Bitmap.CompressFormat THUMBNAIL_FORMAT = Bitmap.CompressFormat.JPEG;

    public FileCacheStore(CachePathProvider settings, Context context) {
        this.settings = checkNotNull(settings);
        this.context = checkNotNull(context);
    }

    @Override
    public boolean isEmpty(CacheItem... items) {
        // Deletes each item directory that exists; only those that fail to delete count as
        // remaining, and a missing directory counts as empty.
        int remaining = 0;
        for (CacheItem item : items) {
            File dir = new File(settings.getItemDir(item));
            if (dir.exists() && !FileHelper.delete(dir)) {
                ++remaining;
            }
        }
        return (remaining == 0);
    }

    private long totalLength(List<File> files) {
        long retval = 0;

        for (File f : files) {
            retval += f.length();
        }
        return retval;
    }

    /**
     * Returns only regular files, descending into subdirectories; a path that is not a directory
     * throws IllegalArgumentException, which the counting methods catch to skip that item.
     */
    private List<File> listFilesRecursive(String path) {
        File target = new File(path);
        if (!target.isDirectory()) {
            throw new IllegalArgumentException(target + " is not dir");
        }

        File[] files = target.listFiles();
        List<File> retval = new ArrayList<>();
        // listFiles gives null on an I/O error, which is treated here as an empty directory.
        if (files == null) {
            return retval;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                retval.addAll(listFilesRecursive(f.getAbsolutePath()));
            } else {
                retval.add(f);
            }
        }

        return retval;
    }

    private File getTempFile(File input) {
        // Sibling of the archive, so /c/a.zip maps to /c/temp_a.zip, and every call for one entry
        // agrees on the same location.
        return new File(input.getParent(), "temp_" + input.getName());
    }

    @Override
    public List<String> exportTo(CacheEntry entry, String path) throws BoxCacheException {
        List<String> retval = new ArrayList<>();

        try {
            // Unzips into the temp directory and leaves it in place; isCleared removes it.
            for (String sourcePath : getSourcePaths(entry)) {
                File source = new File(sourcePath);
                // The target name comes from FileHelper with the (%d) pattern for the output
                // directory; a null result aborts the whole export.
                File output = FileHelper.createUniqueFile(new File(path), new File(sourcePath).getName(), "(%d)");
                if (output == null) {
                    throw new BoxCacheException(new IOException("cannot make output file"));
                }

                // copy
                FileHelper.copy(source, output, 8 * 1024 * 1024);
                retval.add(output.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new BoxCacheException(e);
        }

        return retval;
    }

    private static List<String> readSourcePaths(File extracted) throws IOException, JSONException {
        File manifest = new File(extracted, "manifest.json");
        List<String> retval = new ArrayList<>();
        JSONObject obj = new JSONObject(StreamUtils.readFile(manifest));

        // A missing source_paths key throws JSONException, which getSourcePaths wraps in
        // BoxCacheException.
        JSONArray sourcePaths = obj.getJSONArray("source_paths");
        for (int i = 0, l = sourcePaths.length(); i < l; ++i) {
            // Empty entries are skipped; the others resolve against the extracted directory, so
            // img/a.jpg becomes /c/temp_a.zip/img/a.jpg.
            if (!TextUtils.isEmpty(sourcePaths.getString(i))) {
                retval.add(extracted.getAbsolutePath() + File.separator + sourcePaths.getString(i));
            }
        }

        return retval;
    }

    @Override
    public List<String> getSourcePaths(CacheEntry entry) throws BoxCacheException {
        try {
            File input = new File(entry.path);
            File tempFile = getTempFile(input);
            // Leftovers from an earlier extraction are deleted first so the unzip starts from an
            // empty location.
            if (tempFile.exists()) {
                FileHelper.delete(tempFile);
            }

            ZipUtils.unzip(input, tempFile);
            List<String> retval = readSourcePaths(tempFile);

            return retval;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            throw new BoxCacheException(e);
        }
    }

    @Override
    public boolean isCleared(CacheEntry entry) {
        File temp = getTempFile(new File(entry.path));
        // True when no temp copy exists or it is deleted now.
        return !temp.exists() || FileHelper.delete(temp);
    }

    @Override
    public int countFiles(CacheItem... items) {
        List<File> files = new ArrayList<>();
        // Only item directories are walked; an item whose directory is missing or is a plain file
        // adds nothing.
        for (CacheItem item : items) {
            try {
                files.addAll(listFilesRecursive(settings.getItemDir(item)));
            } catch (IllegalArgumentException e) {
                // not a directory; skipped
            }
        }
        return files.size();
    }

    @Override
    public long totalSize(CacheItem... items) {
        List<File> files = new ArrayList<>();
        for (CacheItem item : items) {
            try {
                files.addAll(listFilesRecursive(settings.getItemDir(item)));
            } catch (IllegalArgumentException e) {
                // not a directory; skipped
            }
        }

        return totalLength(files);
    }

    @Override
    public void copyTo(CacheEntry entry, String path) throws BoxCacheException {
        try {
            // Copies the archive itself, not its extracted content.
            FileHelper.copy(new File(entry.path), new File(path), 8 * 1024 * 1024);
        } catch (IOException e) {
            throw new BoxCacheException(e);
        }
    }

    @Override
    public CacheEntry createThumbnail(CacheItem item, String itemId, Uri input) throws BoxCacheException {
        // Thrown before the try block, so it reaches the caller as is rather than wrapped in
        // BoxCacheException.
        if (!item.thumbnail) {
            throw new UnsupportedOperationException("non-thumbnail cache type creation is not supported");
        }

        try {
            final Bitmap bitmap = BitmapUtils.loadScaledBitmap(context, input, item.maxSize);
            // A null bitmap ends with a null entry, before anything is written to disk.
            if (bitmap == null) {
                return null;
            }

            final File workFile = new File(settings.getWorkDir(item, itemId));
            if (!workFile.getParentFile().exists()) {
                workFile.getParentFile().mkdirs();
            }

            // Quality 90, in the JPEG format that getMimeType reports.
            BitmapUtils.saveBitmap(bitmap, workFile, THUMBNAIL_FORMAT, 90);

            final File itemFile = new File(settings.getItemPath(item, itemId));
            // Saving at the work path first means the item path is not written until the image is
            // fully saved; a failed rename returns null.
            if (!workFile.renameTo(itemFile)) {
                return null;
            }

            return new CacheEntry(itemFile, workFile);
        } catch (Exception e) {
            throw new BoxCacheException(e);
        }
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
    public void writeTo(String path, Uri uri) throws BoxCacheException {
        final ContentResolver resolver = context.getContentResolver();

        try {
            StreamUtils.copyFileToUri(resolver, new File(path), uri);
        } catch (IOException e) {
            throw new BoxCacheException(e);
        }
    }

    @Override
    public CacheEntry getEntry(CacheItem item, String itemId) {
        checkNotNull(itemId);

        // The name passed is this item's work path, matching what createThumbnail returns.
        return new CacheEntry(settings.getItemPath(item, itemId), settings.getWorkDir(item, itemId));
    }
}
