/*
 * Describes one file entry: its path, thumbnail path, title, MIME type, count, an array of sizes
 * and a date. The date is kept twice: setDateText stores the text and also parses it with
 * ServiceInfoLoader.parseDate into milliseconds, which getDateMillis returns.
 */
package app.backup.model;

import app.service.ServiceInfoLoader;

import java.util.Date;

public class FileInfo {
    private int count;
    private long dateMillis;
    private String dateText;
    private String mimeType;
    private String path;
    private String thumbnailPath;
    private String title;
    private int[] sizes;

    public String getMimeType() {
        return this.mimeType;
    }

    public String getDateText() {
        return this.dateText;
    }

    public long getDateMillis() {
        return this.dateMillis;
    }

    public int getCount() {
        return this.count;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * The stored array itself is returned, so a caller changing its elements changes this entry.
     */
    public int[] getSizes() {
        return this.sizes;
    }

    public String getTitle() {
        return this.title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
        Date date = ServiceInfoLoader.parseDate(dateText);
        // When the text cannot be parsed, dateMillis keeps its earlier value, which is 0 if no
        // date was parsed before.
        if (date != null) {
            this.dateMillis = date.getTime();
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSizes(int[] value) {
        this.sizes = value;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
