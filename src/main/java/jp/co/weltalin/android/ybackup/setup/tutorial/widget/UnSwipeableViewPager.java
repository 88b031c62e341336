/*
 * A ViewPager that the user cannot page by swipe or by keys, so pages change only through code.
 * Its page-change scroll is forced to a fixed 160 ms accelerating animation: the constructor swaps
 * ViewPager's private scroller for one that ignores any requested duration.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public final class UnSwipeableViewPager extends ViewPager {

    /**
     * Both startScroll overloads throw away the duration they are given and use 160 ms, so every
     * programmatic page change animates for the same time.
     */
    private static final class FixedDurationScroller extends Scroller {

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, 160);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, 160);
        }
    }

    public UnSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Replaces the private mScroller field by reflection. If the field is missing or inaccessible,
     * the stack trace is printed and the default scroller stays in place.
     */
    private void initScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Interpolator interpolator = new AccelerateInterpolator();
            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), interpolator);
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
