/*
 * Exposes one GroupedDataList through a single getter for callers needing grouped data.
 */
package app.provider;

import app.grouping.GroupedDataList;

public interface ModelProvider {
    GroupedDataList getGroupedDataList();
}
