package box.cache;

import android.net.Uri;

import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;

/**
 * Callers that use getSourcePaths pair it with isCleared so the temporary files get removed.
 */
public interface CacheStore {
    // return true if no item directory is left behind
    boolean isEmpty(CacheItem... items);
    
    // return count of files
    int countFiles(CacheItem... items);
    /**
     * Sum of file lengths in bytes under the items' directories.
     */
    long totalSize(CacheItem... items);

    CacheEntry getEntry(CacheItem item, String itemId);

    CacheEntry createThumbnail(CacheItem item, String itemId, Uri thumb) throws BoxCacheException;

    // return paths of exported(actual content)
    List<String> exportTo(CacheEntry entry, String output) throws BoxCacheException;
    /**
     * Copies the stored entry file as a whole, unlike exportTo, which copies the unpacked
     * contents.
     */
    void copyTo(CacheEntry entry, String output) throws BoxCacheException;

    // return temp paths of read(from actual content)
    List<String> getSourcePaths(CacheEntry entry) throws BoxCacheException;

    // return true if no temp file left behind after getSourcePaths
    boolean isCleared(CacheEntry entry);

    /**
     * Copies the file at path into the content at uri.
     */
    void writeTo(String path, Uri uri) throws BoxCacheException;

    String getMimeType();
}
