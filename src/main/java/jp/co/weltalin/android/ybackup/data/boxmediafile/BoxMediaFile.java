/*
 * Holds one stored media file: its row id, unique id, name, type code, path, size, modification
 * and shooting times, md5 hash, thumbnail flag, sid and a live-photo flag. The database layer
 * fills an instance through the setters, one per row. Instances can cross Android component
 * boundaries as a Parcelable; writeToParcel and the Parcel constructor must handle the fields in
 * the same order. The live-photo flag has no setter of its own, so setFileName is the only way a
 * new instance gets it.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;

/**
 * Entity class for box media files.
 */
public class BoxMediaFile implements Parcelable {
    /**
     * Row id read from the "id" column; toContentValues never writes it back, so it only matters
     * for equality and parceling.
     */
    private long id;
    /**
     * Key the DAO uses to find, update, trash and restore a row.
     */
    private String uniqId;

    private String fileName;
    /**
     * Compared against BoxMediaFileContract.FileType codes: 1 is an image, 2 a video, and any
     * other value is neither.
     */
    private int fileType;

    private String path;

    private long size;
    private long modifiedTime;
    private long shootingTime;
    private String md5;

    /**
     * Stored as an int; only the value 1 counts as present in hasRect1280Thumbnail, and
     * updateThumbnailExistence writes 1 or 0.
     */
    private int rect1280ThumbnailExistence;

    private String sid;

    /**
     * Has no database column; it is derived in setFileName and otherwise carried only through a
     * Parcel.
     */
    private boolean livePhoto;

    public BoxMediaFile() {
        // no operation
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public String getMd5() {
        return md5;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getPath() {
        return path;
    }

    /**
     * Compares every field, including the row id and the derived live-photo flag, so two copies of
     * the same file with different ids are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BoxMediaFile that = (BoxMediaFile) o;

        if (id != that.id) {
            return false;
        }
        if (fileType != that.fileType) {
            return false;
        }
        if (size != that.size) {
            return false;
        }
        if (modifiedTime != that.modifiedTime) {
            return false;
        }
        if (shootingTime != that.shootingTime) {
            return false;
        }
        if (rect1280ThumbnailExistence != that.rect1280ThumbnailExistence) {
            return false;
        }
        if (livePhoto != that.livePhoto) {
            return false;
        }
        if (uniqId != null ? !uniqId.equals(that.uniqId) : that.uniqId != null) {
            return false;
        }
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) {
            return false;
        }
        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }
        if (md5 != null ? !md5.equals(that.md5) : that.md5 != null) {
            return false;
        }
        return sid != null ? sid.equals(that.sid) : that.sid == null;
    }

    public int getRect1280ThumbnailExistence() {
        return rect1280ThumbnailExistence;
    }

    public long getShootingTime() {
        return shootingTime;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Mixes the same fields as equals with the usual multiply-by-31 step; each long is folded by
     * XOR of its halves, e.g. id 0x1_00000002 becomes 0x1_00000003 and casts to int 3.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (uniqId != null ? uniqId.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + fileType;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (modifiedTime ^ (modifiedTime >>> 32));
        result = 31 * result + (int) (shootingTime ^ (shootingTime >>> 32));
        result = 31 * result + (md5 != null ? md5.hashCode() : 0);
        result = 31 * result + rect1280ThumbnailExistence;
        result = 31 * result + (sid != null ? sid.hashCode() : 0);
        result = 31 * result + (livePhoto ? 1 : 0);
        return result;
    }

    public long getSize() {
        return size;
    }

    public String getUniqId() {
        return uniqId;
    }

    public boolean hasRect1280Thumbnail() {
        return rect1280ThumbnailExistence == 1;
    }

    /**
     * Case-insensitive suffix test, so "IMG.HEIC" matches; throws NullPointerException if no file
     * name was set.
     */
    public boolean isHeif() {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".heif") ||
                fileName.toLowerCase(Locale.ROOT).endsWith(".heic");
    }

    public boolean isImage() {
        return fileType == FileType.IMAGE.value;
    }

    public boolean isLivePhoto() {
        return livePhoto;
    }

    public boolean isVideo() {
        return fileType == FileType.VIDEO.value;
    }

    /**
     * The name must not be null because it is lowercased at once.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        final String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
        // Both parts are needed: "a.livephoto.yjmultifile" sets the flag, while "a.yjmultifile" or
        // "a.livephoto.jpg" clears it.
        livePhoto = lowerCaseName.contains(".livephoto") &&
                lowerCaseName.endsWith(".yjmultifile");
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setModifiedTime(long lastModifiedDate) {
        this.modifiedTime = lastModifiedDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRect1280ThumbnailExistence(int rect1280ThumbnailExistence) {
        this.rect1280ThumbnailExistence = rect1280ThumbnailExistence;
    }

    public void setShootingTime(long shootingTime) {
        this.shootingTime = shootingTime;
    }

    /**
     * Field order here is the wire format; any field added or moved must change the Parcel
     * constructor the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.uniqId);
        dest.writeString(this.fileName);
        dest.writeInt(this.fileType);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeLong(this.modifiedTime);
        dest.writeLong(this.shootingTime);
        dest.writeString(this.md5);
        dest.writeInt(this.rect1280ThumbnailExistence);
        dest.writeString(this.sid);
        // Parcel has no boolean writer used here, so the flag travels as byte 1 or 0.
        dest.writeByte(this.livePhoto ? (byte) 1 : (byte) 0);
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them; unlike setFileName, this takes
     * livePhoto as written rather than deriving it.
     */
    protected BoxMediaFile(Parcel in) {
        this.id = in.readLong();
        this.uniqId = in.readString();
        this.fileName = in.readString();
        this.fileType = in.readInt();
        this.path = in.readString();
        this.size = in.readLong();
        this.modifiedTime = in.readLong();
        this.shootingTime = in.readLong();
        this.md5 = in.readString();
        this.rect1280ThumbnailExistence = in.readInt();
        this.sid = in.readString();
        this.livePhoto = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BoxMediaFile> CREATOR = new Parcelable.Creator<BoxMediaFile>() {
        @Override
        public BoxMediaFile createFromParcel(Parcel source) {
            return new BoxMediaFile(source);
        }

        @Override
        public BoxMediaFile[] newArray(int size) {
            return new BoxMediaFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
