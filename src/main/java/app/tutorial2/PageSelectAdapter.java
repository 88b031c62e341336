/*
 * Forwards only onPageSelected to its callback and leaves the scroll and state events empty. A
 * listener built from it reacts only to the page the pager settles on.
 */
package app.tutorial2;

import androidx.viewpager.widget.ViewPager;

public class PageSelectAdapter implements ViewPager.OnPageChangeListener {

    private final PageSelectedCallback callback;

    private PageSelectAdapter(PageSelectedCallback callback) {
        this.callback = callback;
    }

    public static PageSelectAdapter create(PageSelectedCallback callback) {
        return new PageSelectAdapter(callback);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // nop
    }

    @Override
    public void onPageSelected(final int position) {
        callback.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // nop
    }

    public interface PageSelectedCallback {
        void onPageSelected(final int position);
    }

}
