/*
 * MediaItem subtype for images; it adds no state and passes all nine constructor arguments to
 * MediaItem unchanged.
 */
package app.backup.space;

public class ImageItem extends MediaItem {

        public ImageItem(String objectId, String title, String folderId, long lastModified, String description, long sizeBytes, String thumbnailUrl, long capturedAt, boolean hidden) {
                super(objectId, title, folderId, lastModified, description, sizeBytes, thumbnailUrl, capturedAt, hidden);
        }

}
