/*
 * Adapts ViewPager page-change events to a single scroll callback. onPageScrolled is forwarded
 * unchanged and the selection and state events are ignored, so callers implement only the one
 * method they need.
 */
package app.tutorial2;

import androidx.viewpager.widget.ViewPager;

public class PageScrollAdapter implements ViewPager.OnPageChangeListener {

    private final PageScrolledCallback callback;

    private PageScrollAdapter(PageScrolledCallback callback) {
        this.callback = callback;
    }

    public static PageScrollAdapter create(PageScrolledCallback callback) {
        return new PageScrollAdapter(callback);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        callback.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(final int position) {
        // nop
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // nop
    }

    /**
     * Receives the index of the first page in view and the offset toward the next one, from 0 up
     * to but not including 1.
     */
    public interface PageScrolledCallback {
        void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels);
    }

}
