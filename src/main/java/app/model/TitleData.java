/*
 * Title entry for one group that is both page data and a positioned item. It holds the group id
 * and a date, with the position unset at -1 until setPosition fills it once. Equality and hashing
 * use only the group id, and compare orders items by ascending date.
 */
package app.model;

import static app.util.Preconditions.checkArgument;
import static app.util.Preconditions.checkNotNull;
import static app.util.Preconditions.format;

import app.grouping.GroupId;
import app.page.PageData;

public class TitleData implements PageData, PositionedItem {

    private GroupId groupId;
    private int position;
    private long date;

    public TitleData(GroupId groupId, final long date) {
        setGroupId(groupId);
        setDate(date);
        assignPosition(-1);
    }

    private void setDate(long date) {
        checkArgument(date >= 0);
        this.date = date;
    }

    private void setGroupId(GroupId groupId) {
        this.groupId = checkNotNull(groupId);
    }

    private void assignPosition(int position) {
        checkArgument(position >= -1);
        this.position = position;
    }

    @Override
    public void setPosition(int position) {
        // A repeated assignment throws IllegalStateException directly, with toString appended so
        // the message shows the group and date of the title involved.
        checkArgument(position > -1, format("pre:%3s new:%3s ", this.position, position));

        int preposition = this.position;
        if (preposition != -1) {
            throw new IllegalStateException("position has initiated: from(" + preposition + ") format(" + position + ") "
                    + this.toString());
        }
        assignPosition(position);
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public long getDate() {
        return date;
    }

    /**
     * Compares the two arguments by date only. Equal dates return 0, so titles of different groups
     * on the same date tie.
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

    public GroupId getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TitleData tp = (TitleData)o;
        return groupId.equals(tp.groupId);
    }

    @Override
    public int hashCode() {
        return groupId.hashCode();
    }

    @Override
    public String toString() {
        return "TitleData{" +
                "groupId=" + groupId +
                ", date='" + date +
                ", position=" + position +
                '}';
    }
}
