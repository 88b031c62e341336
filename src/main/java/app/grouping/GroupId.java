/*
 * Wraps a string id as a group key. equals and hashCode both use only that id, so two instances
 * built from the same string are interchangeable as map keys and in GroupedDataList lookups.
 */
package app.grouping;

import app.util.Preconditions;

public final class GroupId {
    public final String id;

    public GroupId(final String id) {
        this.id = Preconditions.checkNotNull(id);
    }

    private boolean matchesId(final GroupId that) {
        return that != null && this.id.equals(that.id);
    }

    @Override
    public boolean equals(final Object other) {
        return this == other || other != null && GroupId.class == other.getClass() && matchesId((GroupId) other);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "GroupId{" +
                "id='" + id + '\'' +
                '}';
    }
}
