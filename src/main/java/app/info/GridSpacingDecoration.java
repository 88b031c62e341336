/*
 * Adds gaps between the cells of a RecyclerView grid that is laid out by a GridLayoutManager. The
 * constructor resolves dimension resource IDs to whole pixels once. getItemOffsets then finds each
 * item's column through its span index and sets the item's right or left inset by whether it sits
 * in the last column. Every item also gets the same bottom gap.
 */
package app.info;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Preconditions;

/**
 * グリッドのアイテム間のスペーシングを設定するItemDecorationです。
 *
 * 利用は、RecyclerViewにaddItemDecorationして使用する。
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /** 左スペーシングpx */
    private final int startSpacing;

    /** 右スペーシングpx */
    private final int endSpacing;

    /** 下スペーシングpx */
    private final int verticalSpacing;

    /** スパン数 */
    private final int spanCount;

    /**
     * 全方向に同じスペーシングを設定します。
     * @param spacing 設定するスペーシングのdimenリソースID
     * @param spanCount スパン数
     */
    public GridSpacingDecoration(Context context, int spacing, int spanCount) {
        // Uses one dimension resource for the start, end and vertical gaps.
        this(context, spacing, spacing, spacing, spanCount);
    }

    /**
     * 左右のスペーシングを別々指定するコンストラクタです。
     *
     * @param startSpacing 左余白のdimenリソースID
     * @param endSpacing 右余白のdimenリソースID
     * @param verticalSpacing 下余白のdimenリソースID
     * @param spanCount スパン数
     */
    public GridSpacingDecoration(Context context, int startSpacing, int endSpacing, int verticalSpacing, int spanCount){
        // A span count of 0 or less is rejected, because EdgePosition.of divides by it.
        Preconditions.checkArgument(spanCount > 0,
                Preconditions.format("input grid span is %d, keep span > 0.", spanCount));

        // getDimension returns pixels as a float, and the cast truncates it. For example, 12.75px
        // becomes 12.
        this.startSpacing = (int) context.getResources().getDimension(startSpacing);
        this.endSpacing = (int) context.getResources().getDimension(endSpacing);
        this.verticalSpacing = (int) context.getResources().getDimension(verticalSpacing);
        this.spanCount = spanCount;
    }

    private int getSpanIndex(View view ) {
        // The cast needs GridLayoutManager layout params, so the decoration only works with that
        // layout manager.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        return layoutParams.getSpanIndex();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with spanCount 3: span 0 is LEFT_EDGE, span 1 is INTERMEDIATE and span 2 is
        // RIGHT_EDGE.
        EdgePosition position = EdgePosition.of(getSpanIndex(view), spanCount );

        outRect.top = 0;
        // Top is always 0, so the vertical gap sits only under each item, including items in the
        // last row.
        outRect.bottom = verticalSpacing;

        switch (position) {
            case LEFT_EDGE:
                outRect.left = 0;
                // The left-edge and intermediate cases give the same result: no left inset and
                // endSpacing on the right.
                outRect.right = endSpacing;
                break;
            case INTERMEDIATE:
                outRect.left = 0;
                outRect.right = endSpacing;
                break;
            case RIGHT_EDGE:
                // The last column takes startSpacing on its left and nothing on its right. With
                // spanCount 2, this means span 1 gets a left inset and span 0 a right inset.
                outRect.left = startSpacing;
                outRect.right = 0;
                break;
        }
    }

    /**
     * グリッド位置を表す列挙型です。
     */
    private enum EdgePosition {
        LEFT_EDGE,
        INTERMEDIATE,
        RIGHT_EDGE;

        /**
         * 列挙型の定数に変換します。
         * @param index 判定したいアイテムのスパンインデックス
         * @param spanCount スパン数
         * @return 判定したgrid位置
         */
        public static EdgePosition of(int index, int spanCount) {
            // The span index from the layout params is already below spanCount, so the modulo
            // normally returns the index unchanged.
            final int orderNum = index % spanCount;

            // The first-column check comes before the last-column check, so with spanCount 1 every
            // item is LEFT_EDGE.
            if(orderNum == 0) {
                return LEFT_EDGE;
            }

            if(orderNum == (spanCount - 1)) {
                return RIGHT_EDGE;
            }

            return INTERMEDIATE;
        }
    }

}
