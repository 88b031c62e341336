/*
 * Drives the tutorial's page indicators. The constructor hides the views of pages beyond the given
 * count and highlights the first view of each remaining page through a HighlightSelector. It also
 * builds a scroll listener: while the pager scrolls, three small images light up in a moving
 * pattern keyed to the offset. When the offset returns to zero, the selector highlights the
 * settled page. addListener and removeListener attach and detach that listener.
 */
package app.tutorial2;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class TutorialIndicator {

    private final Activity activity;
    private final HighlightSelector selector;
    private final View[] page1Views;
    private final View[] page2Views;
    private final View[] page3Views;
    private final PageScrollAdapter scrollListener;

    /**
     * createSelector runs first and already hides views and selects index 0. numberOfPages must be
     * at most 4, since that many id groups are read.
     */
    public TutorialIndicator(Activity activity, int numberOfPages) {
        this.activity = activity;
        this.selector = createSelector(numberOfPages);

        page1Views = new View[]{
                findView(R.id.imageView),
                findView(R.id.imageView2),
                findView(R.id.imageView3),
        };

        page2Views = new View[]{
                findView(R.id.imageView4),
                findView(R.id.imageView5),
                findView(R.id.imageView6),
        };

        page3Views = new View[]{
                findView(R.id.imageView7),
                findView(R.id.imageView8),
                findView(R.id.imageView9),
        };

        scrollListener = PageScrollAdapter.create(new PageScrollAdapter.PageScrolledCallback() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                updateAlpha(position, positionOffset);
                // An offset of exactly 0 means the pager rests on a page, so only then does the
                // selector move. During a drag the highlight stays on the previous page.
                if (positionOffset == 0.0f) {
                    selector.select(position);
                }
            }

        });
    }

    private void updateAlpha(final int position, final float positionOffset) {
        View[] views = null;
        // Position n animates the three images listed with page n+1 in getPageViewIds, which is
        // the page scrolling into view. For position 3 or above, nothing changes.
        if (position == 0) {
            views = page1Views;
        } else if (position == 1) {
            views = page2Views;
        } else if (position == 2) {
            views = page3Views;
        }

        if (views == null) {
            return;
        }

        final float normal = 0.6f;
        final float highlight = 1.0f;

        // The thresholds are multiples of 0.25. Up to 0.2 none is lit; up to 0.35 the first; up to
        // 0.45 the first two; up to 0.55 the second; up to 0.65 the last two; up to 0.75 the
        // third; beyond that none. E.g. an offset of 0.5 lights only the second image.
        if (positionOffset <= 0.25f * 0.8f) {
            views[0].setAlpha(normal);
            views[1].setAlpha(normal);
            views[2].setAlpha(normal);

        }
        else if (positionOffset <= 0.25f * 1.4f) {
            views[0].setAlpha(highlight);
            views[1].setAlpha(normal);
            views[2].setAlpha(normal);
        }
        else if (positionOffset <= 0.25f * 1.8f) {
            views[0].setAlpha(highlight);
            views[1].setAlpha(highlight);
            views[2].setAlpha(normal);
        }
        else if (positionOffset <= 0.25f * 2.2f) {
            views[0].setAlpha(normal);
            views[1].setAlpha(highlight);
            views[2].setAlpha(normal);
        }
        else if (positionOffset <= 0.25f * 2.6f) {
            views[0].setAlpha(normal);
            views[1].setAlpha(highlight);
            views[2].setAlpha(highlight);
        }
        else if (positionOffset <= 0.25f * 3.0f) {
            views[0].setAlpha(normal);
            views[1].setAlpha(normal);
            views[2].setAlpha(highlight);
        }
        else if (0.25 * 3 < positionOffset) {
            views[0].setAlpha(normal);
            views[1].setAlpha(normal);
            views[2].setAlpha(normal);
        }
    }

    private View findView(final int resId) {
        return activity.findViewById(resId);
    }

    /**
     * Hides every view in the groups from startIndex to the end. With 4 pages nothing is hidden;
     * with 2, groups 2 and 3 vanish.
     */
    private void hideViews(final List<int[]> pageIdList, final int startIndex) {
        final int size = pageIdList.size();
        if (startIndex >= size) {
            return;
        }
        for (int i = startIndex; i < size; i++) {
            int[] ids = pageIdList.get(i);
            for (int id : ids) {
                findView(id).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Extra pages are hidden first. Then select(0) dims the remaining first views to 0.6 and
     * lights text_1.
     */
    private HighlightSelector createSelector(final int numberOfPages) {
        List<int[]> pageIdList = getPageViewIds();
        hideViews(pageIdList, numberOfPages);

        HighlightSelector selector = HighlightSelector.create(collectFirstViews(numberOfPages, pageIdList));
        selector.select(0);
        return selector;
    }

    private List<int[]> getPageViewIds() {
        return Arrays.asList(
                new int[]{
                        R.id.text_1
                },
                new int[]{
                        R.id.text_2,
                        R.id.imageView,
                        R.id.imageView2,
                        R.id.imageView3,
                },
                new int[]{
                        R.id.text_3,
                        R.id.imageView4,
                        R.id.imageView5,
                        R.id.imageView6,
                },
                new int[]{
                        R.id.text_4,
                        R.id.imageView7,
                        R.id.imageView8,
                        R.id.imageView9,
                }
        );
    }

    /**
     * Takes the first id of each group, which is the page's text view, so the selector highlights
     * the text labels rather than the images.
     */
    private View[] collectFirstViews(final int numberOfPages, List<int[]> pageIdList) {
        View[] highlightScopeViews = new View[numberOfPages];
        for (int i = 0; i < numberOfPages; i++) {
            highlightScopeViews[i] = findView(pageIdList.get(i)[0]);
        }
        return highlightScopeViews;
    }

    /**
     * The same listener instance serves both add and remove, so removeListener detaches exactly
     * what addListener attached.
     */
    public void addListener(final ViewPager pager) {
        pager.addOnPageChangeListener(scrollListener);
    }

    public void removeListener(final ViewPager pager) {
        pager.removeOnPageChangeListener(scrollListener);
    }

}
