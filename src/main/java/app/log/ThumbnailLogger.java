package app.log;

import app.media.MediaType;

/**
 * Debug log of thumbnail loading, one entry per step, keyed by K (the item position). The
 * presenter's log methods are empty, so entries are only built, never written.
 */
public interface ThumbnailLogger<K> {

    /** The step a log entry records. */
    enum Event {
        LOADING,
        LOCAL_SHOW,
        CACHE_SHOW,
        DOWNLOAD,
        ERROR
    }

    /** One step: the item's md5 and file name, the path it was shown from, its type and the view. */
    class Entry {
        public final Event event;
        public final String md5;
        public final String fileName;
        public final String path;
        public final MediaType fileType;
        public final String view;

        public Entry(Event event, String md5, String fileName, String path, MediaType fileType, String view) {
            this.event = event;
            this.md5 = md5;
            this.fileName = fileName;
            this.path = path;
            this.fileType = fileType;
            this.view = view;
        }
    }
}
