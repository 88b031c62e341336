/*
 * Declares three list callbacks; the item list fragment implements each of them by logging,
 * without changing the screen.
 */
package app.backup.impossible2;

import app.core.BaseListener;
import app.grouping.GroupedDataList;

public interface ItemListView extends BaseListener {
    void showEmptyNotice();

    void showSyncComplete();

    void showItemStatus(GroupedDataList groupedDataList);
}
