package box.cache;

/**
 * The kinds of cached content, each kept in its own directory (named by {@link #name}) under the
 * cache root. Thumbnail kinds are made locally from an image, scaled so that the longer side is at
 * most {@link #maxSize} pixels; ORIGINAL holds the downloaded file itself.
 */
public enum CacheItem {
    ORIGINAL("original", false, 0),
    RECT1280("rect1280", true, 1280),
    SCREEN("screen", true, 480);

    /** Directory name of this kind under the cache root. */
    public final String name;

    /** True when entries are thumbnails created by the cache store. */
    public final boolean thumbnail;

    /** Longest side in pixels of a created thumbnail; unused for ORIGINAL. */
    public final int maxSize;

    CacheItem(String name, boolean thumbnail, int maxSize) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.maxSize = maxSize;
    }
}
