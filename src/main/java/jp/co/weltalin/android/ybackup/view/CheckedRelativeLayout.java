package jp.co.weltalin.android.ybackup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} which implements {@link Checkable}.
 * <p/>
 * Note: This class only takes the "checked" attribute, and passes the checked
 * state on to every child which is also a Checkable.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked;

    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads only android:checked.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                new int[]{android.R.attr.checked});

        // During construction no children are attached yet, so this call only records the state.
        setChecked(typedArray.getBoolean(0, false));
        typedArray.recycle();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Repeating the current value does nothing, so children are updated only on a real change.
        if (checked == this.checked) {
            return;
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // Only direct children are updated; nested Checkables are not reached.
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checked);
            }
        }

        this.checked = checked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
