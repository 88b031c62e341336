package app.boxinfo;

/**
 * Built by ComponentFactory around the caching box info source for ThumbnailUpdateTask; nothing
 * in the app reads through it, so it holds the source only.
 */
public class BoxInfoAccessor {

    private final CachingBoxInfoSource boxInfoSource;

    public BoxInfoAccessor(CachingBoxInfoSource boxInfoSource) {
        this.boxInfoSource = boxInfoSource;
    }
}
