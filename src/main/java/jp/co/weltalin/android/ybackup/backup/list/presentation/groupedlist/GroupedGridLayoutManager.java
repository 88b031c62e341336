/*
 * Grid layout manager in which an item whose adapter view type equals InfoType.IMAGE's value takes
 * one column, and every other item spans the full row.
 */
package jp.co.weltalin.android.ybackup.backup.list.presentation.groupedlist;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import app.info.InfoType;
import app.ui.backup.BackupItemAdapter;

public class GroupedGridLayoutManager extends GridLayoutManager {

    public GroupedGridLayoutManager(final Context context, final int spanCount, final BackupItemAdapter adapter) {
        super(context, spanCount);

        final SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // With spanCount 4, an image takes 1 of 4 columns. A null adapter makes every item
                // full width.
                if (adapter != null && adapter.getItemViewType(position) == InfoType.IMAGE.value) {
                    return 1;
                }
                return spanCount;
            }
        };
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        setSpanSizeLookup(spanSizeLookup);
    }
}
