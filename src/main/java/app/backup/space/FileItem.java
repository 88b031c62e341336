/*
 * StorageItem plus a size in bytes and a thumbnail URL string, both fixed at construction; the
 * first five constructor arguments go to StorageItem.
 */
package app.backup.space;

public class FileItem extends StorageItem {
    private final long sizeBytes;
    private final String thumbnailUrl;

    public FileItem(String objectId, String title, String folderId, long lastModified, String description, long sizeBytes, String thumbnailUrl) {
        super(objectId, title, folderId, lastModified, description);
        this.sizeBytes = sizeBytes;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String thumbnailUrl() {
        return thumbnailUrl;
    }

    public long sizeBytes() {
        return sizeBytes;
    }
}
