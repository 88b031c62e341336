/*
 * One page of storage items, with the total count, page limit and offset reported alongside it.
 */
package app.backup.space;

import java.util.List;

public class PagedResult<T extends StorageItem> {
    private final List<T> items;
    private final long offset;
    private final long totalCount;
    private final long limit;

    /**
     * Argument order is totalCount, limit, offset, items; the list reference is kept as passed,
     * not copied.
     */
    public PagedResult(long totalCount, long limit, long offset, List<T> items) {
        this.totalCount = totalCount;
        this.limit = limit;
        this.offset = offset;
        this.items = items;
    }

    public List<T> items() {
        return items;
    }

    public long offset() {
        return offset;
    }

    public long totalCount() {
        return totalCount;
    }

    public long limit() {
        return limit;
    }
}
