/*
 * Defines the operations for resolving, merging, reading, writing and naming items against an item
 * source, with T as the type readValue returns.
 */
package app.sync2;

import item.Item;
import source.ItemSource;

import java.util.Collection;

public interface ItemStore<T> {

    Item resolveItem(Item generic);

    String getLabel(ItemSource parsed);

    Item mergeItems(Collection<Item> items);

    T readValue(ItemSource parsed);

    void writeItem(Item item, ItemSource writer);

    String getName(ItemSource parsed);

}
