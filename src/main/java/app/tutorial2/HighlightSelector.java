/*
 * Dims every view of a fixed set to alpha 0.6 and shows the selected one at full opacity. It
 * remembers the selection, so selecting the same index again does nothing.
 */
package app.tutorial2;

import static app.util.Preconditions.checkArgument;
import static app.util.Preconditions.checkNotNull;

import android.view.View;

import java.util.Arrays;
import java.util.List;

public class HighlightSelector {

    private final List<View> views;

    private int selectedIndex = -1;

    private HighlightSelector(View... views) {
        checkNotNull(views);
        this.views = Arrays.asList(views);
    }

    public static HighlightSelector create(View... views) {
        return new HighlightSelector(views);
    }

    public void select(final int inputNum) {
        // Only the upper bound is checked against the list size. With three views, select(3)
        // fails, while select(2) dims all of them and lights the third.
        checkArgument(inputNum < views.size(), "item size:" + views.size() + " inputNum: " + inputNum);
        if (selectedIndex == inputNum) {
            return;
        }
        selectedIndex = inputNum;
        for (View v : views) {
            v.setAlpha(0.6f);
        }

        views.get(inputNum).setAlpha(1.0f);
    }

}
