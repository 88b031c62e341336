/*
 * Holds a date and a list position for a footer entry. The position starts as -1, meaning
 * unassigned, and setPosition may fill it only once, with a non-negative value.
 */
package app.model;

import static app.util.Preconditions.checkArgument;
import static app.util.Preconditions.checkState;
import static app.util.Preconditions.format;

public class FooterData implements PositionedItem {

    private int position;
    private long date;

    public FooterData(long date) {
        initPosition(-1);
        initDate(date);
    }

    private void initDate(long date) {
        checkArgument(date >= 0);
        this.date = date;
    }

    private void initPosition(int position) {
        checkState(position >= -1, "position has already initiated. Are you reusing same FooterData Objects?");
        this.position = position;
    }

    @Override
    public void setPosition(int position) {
        // The argument is checked before the state, so setPosition(-1) fails even on a fresh
        // footer. A second call, e.g. from 4 to 7, then fails the state check.
        checkArgument(position > -1, format("pre:%7s new:%7s ", this.position, position));
        checkState(getPosition() == -1,format("position has already initiated: pre:%7s new:%7s ", this.position, position ));
        initPosition(position);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public int compare(PositionedItem lhs, PositionedItem rhs) {
        return 0;
    }
}
