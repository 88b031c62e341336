/*
 * Pairs a group id with that group's page data and its item list. Equality and hashing use only
 * the group id, so two containers for the same group compare equal even when their page or items
 * differ.
 */
package app.model;

import static app.util.Preconditions.checkNotNull;

import app.grouping.GroupId;
import app.page.PageData;

import java.util.List;

/**
 * 一つのグループに属するページとデータのセットを持つコンテナです。
 *
 */
public class GroupedData<P extends PageData, C> {

    private final GroupId groupId;
    private final P page;
    private final List<C> items;

    /**
     * All three arguments go through checkNotNull before being stored.
     */
    public GroupedData(GroupId groupId, P page, List<C> items) {
        this.groupId = checkNotNull(groupId);
        this.page = checkNotNull(page);
        this.items = checkNotNull(items);
    }

    public List<C> getItems() {
        return items;
    }

    public GroupId getGroupId() {
        return groupId;
    }
    public P getPage() {
        return page;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
     * GroupedData with the same group id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GroupedData<?, ?> gp = (GroupedData<?, ?>)o;
        return groupId.equals(gp.groupId);
    }

    @Override
    public int hashCode() {
        return groupId.hashCode();
    }

    @Override
    public java.lang.String toString() {
        return "GroupedData{" +
                "groupId=" + groupId +
                '}';
    }


}
