/*
 * Base record for stored objects: object id, title, folder id, description and a last-modified
 * value, all final.
 */
package app.backup.space;

public class StorageItem {
    private final String folderId;
    private final String objectId;
    private final String title;
    private final long lastModified;
    private final String description;

    public StorageItem(String objectId, String title, String folderId, long lastModified, String description) {
        this.objectId = objectId;
        this.title = title;
        this.folderId = folderId;
        // Any negative lastModified, such as the -1 used for a missing date, is stored as 0, so
        // lastModified() never returns a negative value.
        if (lastModified > -1L) {
            this.lastModified = lastModified;
        } else {
            this.lastModified = 0L;
        }

        this.description = description;
    }

    public long lastModified() {
        return lastModified;
    }

    public String title() {
        return title;
    }

    public String folderId() {
        return folderId;
    }

    public String description() {
        return description;
    }

    public String objectId() {
        return objectId;
    }
}
