package item;

/**
 * An item that app.sync2.ItemStore resolves, merges and writes. It declares no members.
 */
public interface Item {
}
