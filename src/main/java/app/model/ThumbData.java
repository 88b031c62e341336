/*
 * Describes one thumbnail file of a group: its date, media type, unique id, md5, file name and
 * size, plus a list position. The constructor validates each field through a private setter and
 * leaves the position at -1. setPosition may then assign the position once. Identity rests on
 * uniqueId alone, and compare orders any two positioned items by ascending date.
 */
package app.model;

import static app.util.Preconditions.checkArgument;
import static app.util.Preconditions.checkNotNull;
import static app.util.Preconditions.checkState;
import static app.util.Preconditions.format;

import app.grouping.GroupId;
import app.media.MediaType;

public class ThumbData implements PositionedItem {

    private GroupId groupId;
    private int position;
    private long date;

    private MediaType fileType;
    private String uniqueId;
    private String md5;
    private String fileName;
    private long fileSize;

    /**
     * Dates and sizes must be non-negative and every reference non-null. A value that fails its
     * setter's check stops construction.
     */
    public ThumbData(GroupId groupId, long date, String uniqueId, String md5, MediaType fileType, String fileName,
            long fileSize) {

        setDate(date);
        setGroupId(groupId);
        assignPosition(-1);

        setUniqueId(uniqueId);
        setMd5(md5);
        setFileType(fileType);
        setFileName(fileName);
        this.setFileSize(fileSize);
    }

    private void setDate(long date) {
        checkArgument(date >= 0);
        this.date = date;
    }

    private void setFileName(String fileName) {
        this.fileName = checkNotNull(fileName);
    }

    private void setFileSize(long fileSize) {
        checkArgument(fileSize >= 0);
        this.fileSize = fileSize;
    }

    private void setFileType(MediaType fileType) {
        this.fileType = checkNotNull(fileType);
    }

    private void setGroupId(GroupId groupId) {
        this.groupId = checkNotNull(groupId);
    }

    private void setMd5(String md5) {
        this.md5 = checkNotNull(md5);
    }

    /**
     * Accepts -1 so the constructor can mark the position as unassigned. The public setPosition
     * narrows this to non-negative values.
     */
    private void assignPosition(int position) {
        checkArgument(position >= -1);
        this.position = position;
    }

    private void setUniqueId(String uniqueId) {
        this.uniqueId = checkNotNull(uniqueId);
    }

    @Override
    public void setPosition(int position) {
        // The argument is checked before the state, so a negative value fails even on a fresh
        // item. The old value is kept in preposition for the message, e.g. pre:2 new:5 when the
        // position is assigned twice.
        checkArgument(position > -1, format("pre:%7s new:%7s ", this.position, position));
        int preposition = this.position;
        checkState(preposition == -1,
                format("position has already initiated: pre:%7s new:%7s ", preposition, position));
        assignPosition(position);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public long getDate() {
        return date;
    }

    /**
     * Ignores this object and compares the two arguments by date only. An earlier lhs returns -1,
     * so sorting with it puts the oldest first; e.g. dates 100 and 200 give -1.
     */
    @Override
    public int compare(PositionedItem lhs, PositionedItem rhs) {
        if (lhs.getDate() > rhs.getDate()) {
            return 1;
        } else if (lhs.getDate() == rhs.getDate()) {
            return 0;
        } else {
            return -1;
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Two thumbnails are equal when their unique ids match, whatever their group, position or file
     * details. hashCode follows the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ThumbData td = (ThumbData)o;
        return uniqueId.equals(td.uniqueId);
    }

    public long getFileSize() {
        return fileSize;
    }

    public MediaType getFileType() {
        return fileType;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    public String getMd5() {
        return md5;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "ThumbData{" +
                "groupId=" + groupId +
                ", position=" + position +
                ", date=" + date +
                ", fileType=" + fileType +
                ", fileName=" + fileName +
                ", uniqueId='" + uniqueId + '\'' +
                ", md5='" + md5 + '\'' +
                ", fileSize='" + fileSize + '\'' +
                '}';
    }

}
