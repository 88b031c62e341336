/*
 * Defines what the list screen asks of its presenter: start, reload the list, and delete items by
 * their unique ids.
 */
package app.backup.impossible2;

import app.core.BasePresenter;

import java.util.List;

public interface ItemListPresenter extends BasePresenter {

    void deleteItems(List<String> selectedUniqIds);

    void start();

    void reloadList();

}
