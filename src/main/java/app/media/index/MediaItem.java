package app.media.index;

import app.media.MediaType;
import app.util.Preconditions;

/**
 * Immutable description of an indexed local media row.
 */
public class MediaItem {
    public final MediaType kind;
    public final String path;
    public final long size;
    public final long modifiedTime;
    public final boolean exists;
    /**
     * True only for the item returned by {@link #emptyItem()}, which is
     * handed out instead of {@code null} when no matching item is found.
     */
    public final boolean placeholder;
    public final String contentUri;


    /**
     * kind and path must be non-null; contentUri may be null.
     */
    public MediaItem(
            MediaType kind,
            String path,
            long size,
            long modifiedTime,
            boolean exists,
            String contentUri) {
        this.kind = Preconditions.checkNotNull(kind);
        this.path = Preconditions.checkNotNull(path);
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.exists = exists;
        this.placeholder = false;
        this.contentUri = contentUri;
    }

    /**
     * The placeholder has a null kind and path, and -1 size and time, so callers must check
     * placeholder or exists before using those fields.
     */
    private MediaItem() {
        this.kind = null;
        this.path = null;
        this.size = -1;
        this.modifiedTime = -1;
        this.exists = false;
        this.placeholder = true;
        this.contentUri = null;
    }

    public static MediaItem emptyItem() {
        return new MediaItem();
    }
}
