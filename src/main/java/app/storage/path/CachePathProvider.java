/*
 * Builds string paths under the app cache directory's boxcache folder, with one subfolder per
 * CacheItem name.
 */
package app.storage.path;

import android.content.Context;

import box.cache.CacheItem;

import java.io.File;

import static app.util.Preconditions.checkNotNull;

/**
 * 常に不変である、cacheディレクトリのパスを開示する(ストレージロケーションなどで変わらない)
 */
public class CachePathProvider {

    private static final String SEPARATOR = File.separator;

    private final String baseDir;

    public CachePathProvider(Context context) {
        checkNotNull(context);
        // Fixed at construction as <cacheDir>/boxcache; nothing here creates the directory.
        baseDir = context.getCacheDir().getAbsolutePath() + "/boxcache";
    }

    public String getItemDir(CacheItem item) {
        checkNotNull(item);
        // The empty path leaves a trailing slash, e.g. .../boxcache/thumb/ for an item named
        // thumb.
        return getItemPath(item, "");
    }

    public String getItemPath(CacheItem item, String path) {
        checkNotNull(item);
        checkNotNull(path);
        return baseDir + "/" + item.name + "/" + path;
    }

    public String getWorkDir(CacheItem item, String workItem) {
        checkNotNull(workItem);
        // Work folders get a work_ prefix, so workItem "a" gives .../boxcache/<name>/work_a;
        // getItemPath null-checks item.
        return getItemPath(item, "work_" + workItem);
    }

}
