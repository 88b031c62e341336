/*
 * FileItem plus a capture time and a hidden flag, both fixed at construction.
 */
package app.backup.space;

public class MediaItem extends FileItem {

        private final long capturedAt;
        private final boolean hidden;

        public MediaItem(String objectId, String title, String folderId, long lastModified, String description, long sizeBytes, String thumbnailUrl, long capturedAt, boolean hidden) {
                super(objectId, title, folderId, lastModified, description, sizeBytes, thumbnailUrl);
                // A negative capturedAt such as -1 falls back to lastModified(), which StorageItem
                // has already set to 0 if that value was negative too.
                if (capturedAt > -1L) {
                        this.capturedAt = capturedAt;
                } else {
                        this.capturedAt = lastModified();
                }
                this.hidden = hidden;
        }

        public long capturedAt() {
                return capturedAt;
        }

        public boolean hidden() {
                return hidden;
        }
}
