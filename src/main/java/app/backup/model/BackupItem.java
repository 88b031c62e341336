/*
 * Holds one backup record's identity, device name, modification time, validity flag and per-kind
 * counts and byte sizes for addresses, photos and videos, and converts it to and from database
 * columns. fromCursor builds an item from the current cursor row, asking CursorHelper for each
 * column with a fallback value. toContentValues writes the same columns back, except id, so the
 * two methods are used as a pair when reading and storing rows.
 */
package app.backup.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.database2.CursorHelper;

public class BackupItem {
    private int addressCount = 0;
    private long addressSize = 0;
    private String deviceName;
    /**
     * The -1 default matches the fallback fromCursor passes for the id column; toContentValues
     * never writes id, so the row key stays with the database.
     */
    private long id = -1;
    private long modifyTime;
    private String parentUniqueId = "";
    private int photoCount = 0;
    private long photoSize = 0;
    private boolean selected = false;
    /**
     * sid and deviceName start null, and toContentValues leaves null strings out, so an unset sid
     * is not written at all.
     */
    private String sid;
    private String uniqueId = "";
    private boolean valid = false;
    private int videoCount = 0;
    private long videoSize = 0;


    public static BackupItem fromCursor(Cursor cursor) {
        BackupItem result = new BackupItem();
        result.setId(CursorHelper.getLongOrDefault(cursor, "id", -1L));
        result.setDeviceName(CursorHelper.getStringOrDefault(cursor, "device_name", ""));
        result.setSid(CursorHelper.getStringOrDefault(cursor, "sid", ""));
        result.setUniqueId(CursorHelper.getStringOrDefault(cursor, "unique_id", ""));
        result.setParentUniqueId(CursorHelper.getStringOrDefault(cursor, "parent_unique_id", ""));
        // A row without a modify value is given the time of reading, not zero.
        result.setModifyTime(CursorHelper.getLongOrDefault(cursor, "modify", System.currentTimeMillis()));
        // is_valid is stored as an integer: zero reads as not valid and any other value, such as 1
        // or 2, reads as valid; toContentValues writes it back as 1 or 0.
        if (CursorHelper.getLongOrDefault(cursor, "is_valid", 0L) == 0) {
            result.setValid(false);
        } else {
            result.setValid(true);
        }
        // The deprecated setter writes the same addressCount field as setAddressCount, so either
        // one gives the same result here.
        result.setAddressCountLegacy(CursorHelper.getIntOrDefault(cursor, "address_count", 0));
        result.setAddressSize(CursorHelper.getLongOrDefault(cursor, "address_size", 0L));
        result.setPhotoCount(CursorHelper.getIntOrDefault(cursor, "photo_count", 0));
        result.setPhotoSize(CursorHelper.getLongOrDefault(cursor, "photo_size", 0L));
        result.setVideoCount(CursorHelper.getIntOrDefault(cursor, "video_count", 0));
        result.setVideoSize(CursorHelper.getLongOrDefault(cursor, "video_size", 0L));
        return result;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Returns the same field as getAddressCount.
     */
    @Deprecated
    public int getAddressCountLegacy() {
        return addressCount;
    }

    public int getAddressCount() {
        return addressCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public long getPhotoSize() {
        return photoSize;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getParentUniqueId() {
        return parentUniqueId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Adds the three stored sizes as longs, for example photos 100, videos 250 and addresses 10
     * give 360.
     */
    public long getTotalSize() {
        return photoSize + videoSize + addressSize;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public long getAddressSize() {
        return addressSize;
    }

    public long getVideoSize() {
        return videoSize;
    }

    /**
     * Skipping null keeps the key absent from the values rather than storing a null for it.
     */
    protected void putIfNotNull(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Neither id nor selected is written, so the result suits both inserts and updates keyed
     * elsewhere.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        putIfNotNull(values, "device_name", this.deviceName);
        putIfNotNull(values, "sid", this.sid);
        putIfNotNull(values, "unique_id", this.uniqueId);
        putIfNotNull(values, "parent_unique_id", this.parentUniqueId);
        values.put("modify", this.modifyTime);
        // Booleans are stored as 1 or 0 to match the integer check in fromCursor.
        values.put("is_valid", this.valid ? 1L : 0L);
        values.put("address_count", this.addressCount);
        values.put("address_size", this.addressSize);
        values.put("photo_count", this.photoCount);
        values.put("photo_size", this.photoSize);
        values.put("video_count", this.videoCount);
        values.put("video_size", this.videoSize);
        return values;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    @Deprecated
    public void setAddressCountLegacy(int addressCount) {
        this.addressCount = addressCount;
    }

    public void setAddressCount(int addressCount) {
        this.addressCount = addressCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhotoSize(long photoSize) {
        this.photoSize = photoSize;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setParentUniqueId(String parentUniqueId) {
        this.parentUniqueId = parentUniqueId;
    }

    public void setAddressSize(long addressSize) {
        this.addressSize = addressSize;
    }

    /**
     * Writes the same field as setAddressSize.
     */
    public void setAddressSizeRaw(long addressSize) {
        this.addressSize = addressSize;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }
}
