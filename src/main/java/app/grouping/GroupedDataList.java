/*
 * Holds a grouped grid in two parallel forms. groups pairs each GroupId with a title and its
 * thumbnails, and rawItems is the flat list of positioned items that the grid reads by position.
 * Lookups by GroupId scan the groups in order and throw when none matches, while position lookups
 * index rawItems directly. replaceWith swaps the contents in place, so anyone holding this
 * instance sees the new data.
 */
package app.grouping;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import app.model.FooterData;
import app.model.GroupedData;
import app.model.PositionedItem;
import app.model.ThumbData;
import app.model.TitleData;

public class GroupedDataList {
    private final List<GroupedData<TitleData, ThumbData>> groups;
    private final List<PositionedItem> rawItems;

    public GroupedDataList(final List<GroupedData<TitleData, ThumbData>> groups, final List<PositionedItem> rawItems) {
        this.groups = Preconditions.checkNotNull(groups);
        this.rawItems = Preconditions.checkNotNull(rawItems);
    }

    public static GroupedDataList empty() {
        return new GroupedDataList(new ArrayList<GroupedData<TitleData, ThumbData>>(), new ArrayList<PositionedItem>());
    }

    /**
     * Checks for a FooterData at the end. It throws
     * IndexOutOfBoundsException when rawItems is empty, so check hasItems first.
     */
    private boolean lastIsFooter() {
        int pos = getRawItems().size()-1;
        return getRawItems().get(pos) instanceof FooterData ;
    }

    public boolean endsWithFooter() {
        // Shares the precondition of lastIsFooter: on an empty list it throws instead of returning
        // false.
        return lastIsFooter();
    }

    public PositionedItem getItem(int gridPos) {
        // Throws IndexOutOfBoundsException for a position outside 0 to rawSize minus 1.
        return getRawItems().get(gridPos);
    }

    public List<ThumbData> getItems(final GroupId groupId) {
        for (final GroupedData<TitleData, ThumbData> group : getGroups()) {
            // The given id is on the left of the comparison, so a null groupId throws
            // NullPointerException here.
            if (groupId.equals(group.getGroupId())) {
                return group.getItems();
            }
        }
        throw new IllegalArgumentException("unused groupId "+ groupId.toString() );
    }

    public TitleData getGroupHeader(final GroupId groupId) {
        for (final GroupedData<TitleData, ThumbData> group : getGroups()) {
            if (group.getGroupId().equals(groupId)) {
                return group.getPage();
            }
        }
        throw new IllegalArgumentException("unused groupId "+ groupId.toString() );
    }

    public List<GroupedData<TitleData, ThumbData>> getGroups() {
        return groups;
    }

    public boolean hasItems() {
        return rawItems.size() != 0;
    }

    public int rawSize() {
        return getRawItems().size();
    }

    public List<PositionedItem> getRawItems() {
        return rawItems;
    }

    public void replaceWith(final GroupedDataList newLists) {
        // Clears before copying, so passing this same instance leaves both lists empty. Both lists
        // must also support clear and addAll.
        getRawItems().clear();
        getGroups().clear();

        getRawItems().addAll(newLists.getRawItems());
        getGroups().addAll(newLists.getGroups());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (final GroupedData<TitleData, ThumbData> group : groups) {
            // Each group becomes one line: its title, then its thumbnails, then a newline.
            s.append(group.getPage().toString());
            for (final ThumbData item : group.getItems()) {
                s.append(item.toString());
            }
            s.append("\n");
        }

        return "GroupedDataList{" +
                "grouped=\n" + s.toString() +
                ", raw=" + rawItems +
                '}';
    }
}
