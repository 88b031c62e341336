/*
 * Shows a draggable icon and a text label beside a RecyclerView that uses a GridLayoutManager, and
 * moves the bar by setting its own translationY. attachRecyclerView must run before any scroll or
 * touch event, since both listeners read recyclerView and layoutManager. The scroll listener moves
 * the bar as the list scrolls, while the touch listener on the icon turns a drag into an adapter
 * position and scrolls the list there. The touching and scrolling flags are shared by both
 * listeners and keep hideScrollBar from hiding while either is true. A hide shrinks the label and
 * fades the icon after 800 ms, then notifies HideListener.
 */
package jp.co.weltalin.android.ybackup.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.weltalin.android.ybackup.R;

/**
 * インデックスつきスクロールバー
 */
public class IndexedScrollBar extends LinearLayout {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ImageView scrollIcon;
    private TextView scrollText;

    /**
     * -1 means the count has not yet been read from the adapter.
     */
    private int itemCount = -1;
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL on the icon; onScrolled leaves the position
     * alone while it is set.
     */
    private boolean touching;
    /**
     * Set by any vertical onScrolled, cleared only when the scroll state returns to idle.
     */
    private boolean scrolling;

    private ScrollTextProvider scrollTextProvider;
    private HideListener hideListener;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Captured when scrolling leaves idle; onScrolled reads it, and it is 0 until that first
        // state change.
        private int recyclerHeight;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            RecyclerView.Adapter<?> current = IndexedScrollBar.this.recyclerView.getAdapter();
            if (itemCount != -1 && current != null) {
                itemCount = current.getItemCount();
            }
            // Lists with fewer than 30 items hide the icon and skip everything else, so no bar or
            // label appears.
            if (itemCount != -1 && itemCount < 30) {
                scrollIcon.setVisibility(View.GONE);
                return;
            }

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Must be cleared before hideScrollBar, which returns early while scrolling is
                // true.
                scrolling = false;
                hideScrollBar();
            } else {
                RecyclerView.Adapter<?> adp = IndexedScrollBar.this.recyclerView.getAdapter();
                if (adp == null) {
                    return;
                }
                itemCount = adp.getItemCount();
                recyclerHeight = IndexedScrollBar.this.recyclerView.getHeight();
                scrollIcon.setVisibility(VISIBLE);
            }

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Only while the scroll is not idle: the bar sits at the fraction first/itemCount of
            // the track. With first 50 of 200 items, a 1000 px list and a 100 px bar, it moves to
            // 900 × 0.25 = 225.
            if (scrolling) {
                float scrolledRatio = (float) firstVisibleItem / itemCount;
                int range = recyclerHeight - getHeight();
                setTranslationY(range * scrolledRatio);
            }

            updateScrollText(firstVisibleItem, itemCount);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int i, int swipeDeltaY) {
            if (itemCount != -1 && itemCount < 30) {
                scrollIcon.setVisibility(View.GONE);
                return;
            }

            // Purely horizontal or zero movement leaves the bar as it is.
            if (swipeDeltaY == 0) {
                return;
            }

            scrolling = true;

            if (itemCount == -1) {
                RecyclerView.Adapter<?> adp = IndexedScrollBar.this.recyclerView.getAdapter();
                if (adp == null) {
                    return;
                }
                itemCount = adp.getItemCount();
            }

            showIcon();

            // During a drag the touch listener owns the bar position, so only the icon is shown
            // here.
            if (touching) {
                return;
            }

            int barHeight = getHeight();
            int trackHeight = recyclerHeight - barHeight;

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollTextProvider != null) {
                updateScrollText(firstVisibleItem, itemCount);
            }

            // pin the bar to the ends of the track when the list is at its first or last item
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            float transY = getTranslationY();

            // A list at its first item pulls the bar back to 0, but only if it has drifted below
            // the top.
            if (firstVisibleItem == 0) {
                if (transY > 0f) {
                    setTranslationY(0f);
                }
            } else if (lastVisibleItem == itemCount - 1) {
                setTranslationY(trackHeight);
            } else {
                // delta of amount scrolled within view range
                // depends on percent the inner item visible area takes up in the recyclerView
                float scale = (float) trackHeight / recyclerHeight;
                // With transY 100, swipe 30, 10 children, 200 items and scale 0.9: 0.88 × 30 × 10
                // / 200 × 0.9 ≈ 1.19, so newY ≈ 101.19; the multiplication by the float factor
                // first keeps the division in floating point.
                float newY = transY + 0.88f * swipeDeltaY * layoutManager.getChildCount() / itemCount * scale;

                // Clamps the bar to the range 0 to trackHeight.
                if (newY <= 0f) {
                    setTranslationY(0f);
                } else if (newY >= trackHeight) {
                    setTranslationY(trackHeight);
                } else {
                    setTranslationY(newY);
                }
            }
        }
    };

    /**
     * Sizes are cached on ACTION_DOWN so a drag uses one consistent geometry throughout.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        private int trackHeight;
        private int recyclerHeight;
        private int scrollBarHeight;

        private float scale = 1f;
        // -1 marks that no baseline finger position exists for the current drag.
        float lastRawY = -1;
        private boolean empty;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    RecyclerView.Adapter<?> adp = recyclerView.getAdapter();
                    // An empty or missing adapter returns false here, and the empty flag makes the
                    // later MOVE/UP events of that gesture return false too.
                    if (adp == null || adp.getItemCount() == 0) {
                        empty = true;
                        return false;
                    }

                    empty = false;
                    scrollBarHeight = getHeight();
                    recyclerHeight = recyclerView.getHeight();
                    trackHeight = recyclerHeight - scrollBarHeight;
                    scale = (float) recyclerHeight / trackHeight;
                    touching = true;
                    showScrollBar();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (empty) return false;

                    float rawY = motionEvent.getRawY();
                    // The first MOVE only records the baseline and does not move anything.
                    if (lastRawY == -1) {
                        lastRawY = rawY;
                        return false;
                    }
                    // Uses raw screen Y so that moving this view does not change the measured
                    // finger delta.
                    float newY = getTranslationY() + rawY - lastRawY;
                    lastRawY = rawY;

                    int itemCount = recyclerView.getAdapter().getItemCount();
                    // Maps bar position to item, e.g. 200 items with newY 450 on a 900 px track
                    // gives position 100.
                    int newPos = (int) (itemCount * newY / trackHeight);

                    // Past the top scrolls to item 0, at or past the bottom to the last item,
                    // otherwise to newPos.
                    if (newY < 0) {
                        setTranslationY(0);
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    } else if (newY >= trackHeight) {
                        setTranslationY(trackHeight);
                        layoutManager.scrollToPositionWithOffset(itemCount - 1, 0);
                    } else {
                        setTranslationY(newY);
                        layoutManager.scrollToPositionWithOffset(newPos, 0);
                    }

                    showScrollBar();
                    // newPos may be out of range here; updateScrollText clamps it.
                    updateScrollText(newPos, itemCount);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (empty) return false;

                    // touching must be false before hideScrollBar, or it returns early; resetting
                    // lastRawY makes the next drag set a fresh baseline.
                    touching = false;
                    hideScrollBar();
                    lastRawY = -1;
                    break;

                default:
                    return false;
            }

            // Returning true consumes the event, so the icon keeps receiving MOVE events for this
            // gesture.
            return true;
        }
    };

    public IndexedScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adds the layout_scrollbar children to this view at construction time.
        inflateLayout(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        scrollText = findViewById(R.id.scroll_text);
        scrollIcon = findViewById(R.id.scroll_icon);
        scrollIcon.setOnTouchListener(touchListener);
    }

    /**
     * Any earlier list is detached first, so at most one RecyclerView feeds this bar; the layout
     * manager must already be set and must be a GridLayoutManager, or the cast throws.
     */
    public void attachRecyclerView(RecyclerView rv) {
        if (recyclerView != null) {
            detachRecyclerView();
        }
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
        layoutManager = (GridLayoutManager) rv.getLayoutManager();
    }

    /**
     * Requires an attached RecyclerView, since recyclerView is dereferenced without a check.
     */
    public void detachRecyclerView() {
        hideScrollBar();
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView = null;
    }

    /**
     * Does nothing while a drag or scroll is in progress.
     */
    private void hideScrollBar() {
        if (touching || scrolling) {
            return;
        }

        // collapse scrolltext
        shrinkText();

        // fade out the scroll icon
        fadeOutIcon();
    }

    private void shrinkText() {
        if (scrollText.getScaleX() != 0) {
            scrollText.clearAnimation();
            // The pivot X is set from getRight() before the shrink starts.
            scrollText.setPivotX(scrollText.getRight());
            // Waits 800 ms and then runs for 200 ms; resetTextScale cancels it if the bar is
            // needed again.
            scrollText.animate().scaleX(0).scaleY(0).setStartDelay(800).setDuration(200).start();
        }
    }

    private void fadeOutIcon() {
        if (scrollIcon.getAlpha() != 0) {
            scrollIcon.clearAnimation();
            scrollIcon.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                // Set when showIcon cancels the fade, so a fade that was cut short neither hides
                // the icon nor reports onHide.
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        scrollIcon.setVisibility(GONE);
                        if (hideListener != null) {
                            hideListener.onHide();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).setStartDelay(800).setDuration(200).start();
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_scrollbar, this);
    }

    /**
     * Clamps the position into 0 to count-1, e.g. -3 becomes 0 and 250 with 200 items becomes 199;
     * a null text clears the label.
     */
    private void updateScrollText(int newPos, int count) {
        if (scrollTextProvider != null) {
            newPos = Math.max(newPos, 0);
            newPos = Math.min(newPos, count - 1);
            String text = scrollTextProvider.getScrollText(newPos);
            if (text != null) {
                scrollText.setText(text);
            } else {
                scrollText.setText("");
            }
        }
    }

    private void showIcon() {
        // Cancels any pending fade first, which triggers its cancelled flag.
        scrollIcon.animate().cancel();
        if (scrollIcon.getAlpha() != 1) {
            scrollIcon.clearAnimation();
            scrollIcon.setAlpha(1f);
            scrollIcon.setVisibility(VISIBLE);
        }
    }

    private void resetTextScale() {
        // Cancels a pending shrink so the label stays at full size.
        scrollText.animate().cancel();
        if (scrollText.getScaleX() != 1) {
            scrollText.clearAnimation();
            scrollText.setScaleX(1);
            scrollText.setScaleY(1);
        }
    }

    private void showScrollBar() {
        showIcon();
        resetTextScale();
    }

    /**
     * onHide fires only after a fade that finished without being cancelled.
     */
    public interface HideListener {
        /**
         * Called when the scrollbar is fully hidden
         */
        void onHide();
    }

    public void setHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    public HideListener getHideListener() {
        return hideListener;
    }

    public interface ScrollTextProvider {
        /**
         * Return the text to be displayed for this recyclerView postion
         */
        String getScrollText(int pos);
    }

    /**
     * A null provider stops all label updates.
     */
    public void setScrollTextListener(ScrollTextProvider provider) {
        scrollTextProvider = provider;
    }
}
