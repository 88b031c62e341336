/*
 * Contract for list items that hold a date and a settable position, and that also act as
 * comparators over such items.
 */
package app.model;

import java.util.Comparator;

public interface PositionedItem extends Comparator<PositionedItem> {
    void setPosition(int position);

    int getPosition();

    long getDate();
}
