/*
 * Drives a RecyclerView grid of grouped media: group title rows, thumbnail cells and a footer row,
 * all read by position from a GroupedDataList. In selection mode, taps toggle thumbnails in
 * selectedItems, and a title row counts as selected in selectedFolders only while every item in
 * its group is selected. Selection changes go out as partial notifications with a
 * SelectionPayload, so thumbnails redraw only their check UI. updateItems swaps the data in place,
 * keeps only selections still present, and rebuilds the folder selections. Each listener is
 * optional and is skipped when null.
 */
package app.ui.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.executor.UseCaseRunner;
import app.executor2.ThreadPoolScheduler;
import app.grouping.GroupId;
import app.grouping.GroupedDataList;
import app.info.InfoType;
import app.media.prompt.MediaPromptTracker;
import app.model.PositionedItem;
import app.model.ThumbData;
import app.model.TitleData;
import app.prefs.RelativeDateFormatter;
import app.ui.FooterViewHolder;
import app.ui.ListHeaderViewHolder;
import app.ui.ThumbViewHolder;

import app.util.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;

public class BackupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sent with notifyItem…Changed so that thumbnail cells only redraw their checkbox visibility
     * (CHECKABLE) or checked state (CHECK_STATE), instead of doing a full bind.
     */
    private enum SelectionPayload {
        CHECKABLE,
        CHECK_STATE
    }

    /**
     * One runner on a thread-pool scheduler, shared by every thumbnail holder this adapter
     * creates.
     */
    private final UseCaseRunner thumbnailCache = new UseCaseRunner(new ThreadPoolScheduler());
    private final GroupedDataList itemSource;
    private final LayoutInflater inflater;
    private final int columnCount;
    private final RelativeDateFormatter formatter;
    private final Handler mainHandler;
    private final ConcurrentDuplicationChecker<String> duplicationChecker;
    private final TryableChecker<String> loadChecker;
    private final MediaPromptTracker imageLoader;
    /**
     * The live selection, and also its own lock in setItemSelected and updateItems;
     * getSelectedItems returns this same object.
     */
    private final Set<ThumbData> selectedItems;
    private final Set<TitleData> selectedFolders;

    private FooterListener footerListener;
    private ItemCheckListener itemListener;
    private SelectionListener selectionListener;
    private boolean selectionMode;

    /**
     * itemWidth must be positive. The column count and the formatter's reference time are both
     * fixed once, here, and do not follow later screen changes or the passing of time.
     */
    public BackupItemAdapter(final Context context,
                             final GroupedDataList itemSource,
                             final ConcurrentDuplicationChecker<String> duplicationChecker,
                             final TryableChecker<String> loadChecker,
                             final MediaPromptTracker imageLoader,
                             final int itemWidth) {
        Preconditions.checkArgument(itemWidth > 0);
        final Context context_ = Preconditions.checkNotNull(context);
        this.itemSource = Preconditions.checkNotNull(itemSource);
        this.duplicationChecker = Preconditions.checkNotNull(duplicationChecker);
        this.loadChecker = Preconditions.checkNotNull(loadChecker);
        this.inflater = LayoutInflater.from(context_);
        this.columnCount = calculateColumnCount(context_, itemWidth);
        this.formatter = new RelativeDateFormatter(context_, System.currentTimeMillis());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.imageLoader = imageLoader;
        this.selectedFolders = new HashSet<>();
        this.selectedItems = new HashSet<>();
    }

    private int calculateColumnCount(final Context context, final int itemWidth) {
        Preconditions.checkArgument(itemWidth != 0);
        final int screenWidth = getScreenWidth(context);
        Preconditions.checkArgument(screenWidth != 0);
        // Integer division drops the remainder: a 1080 px screen with 250 px items gives 4
        // columns, and an item wider than the screen gives 0.
        return screenWidth / itemWidth;
    }

    private void clearSelection() {
        selectedFolders.clear();
        selectedItems.clear();
    }

    private int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * An empty list counts as all selected, because the loop never runs.
     */
    private boolean areAllSelected(final List<ThumbData> items) {
        boolean isSelectedAll = true;

        for (final ThumbData item : items) {
            if (!selectedItems.contains(item)) {
                isSelectedAll = false;
                break;
            }
        }

        return isSelectedAll;
    }

    private void handleItemClick(final ThumbViewHolder holder, final ThumbData item) {
        if (selectionMode) {
            // The new state is the inverse of what the holder shows now, not of set membership, so
            // the holder's check UI must agree with selectedItems.
            setItemSelected(item, !holder.isChecked());
            // This uses the position stored on the item by onBindViewHolder, not the holder's
            // adapter position.
            notifyItemChanged(item.getPosition(), SelectionPayload.CHECK_STATE);

            final boolean isSelectedAll = areAllSelected(itemSource.getItems(item.getGroupId()));
            final TitleData header = itemSource.getGroupHeader(item.getGroupId());

            // The header follows its group: deselecting any one item clears the header, and
            // selecting the last unselected item sets it.
            setFolderSelected(header, isSelectedAll);
            notifyItemChanged(header.getPosition(), SelectionPayload.CHECK_STATE);

            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedItems.size());
            }
        } else {
            if (itemListener != null) {
                itemListener.onItemChecked(item, holder.isLoaded());
            }
        }
    }

    private void toggleFolder(final ListHeaderViewHolder holder, final TitleData header) {
        // The target state comes from the header holder's current look and is then pushed to the
        // header and to every item in its group.
        final boolean selected = !holder.isSelected();

        // 子要素はすべて同じ選択状態に
        setFolderSelected(header, selected);
        notifyItemChanged(header.getPosition(), SelectionPayload.CHECK_STATE);

        for (final ThumbData item : itemSource.getItems(header.getGroupId())) {
            setItemSelected(item, selected);
            notifyItemChanged(item.getPosition(), SelectionPayload.CHECK_STATE);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedItems.size());
        }
    }

    /**
     * The whole add or remove runs under the set's lock, the same lock updateItems holds while it
     * rebuilds the set.
     */
    private void setItemSelected(final ThumbData item, final boolean selected) {
        synchronized (selectedItems) {
            if (selected) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
        }
    }

    private void setFolderSelected(final TitleData header, final boolean selected) {
        synchronized (selectedFolders) {
            if (selected) {
                selectedFolders.add(header);
            } else {
                selectedFolders.remove(header);
            }
        }
    }

    @Override
    public int getItemCount() {
        // rawSize counts every row that getItem(position) can return, headers included.
        return itemSource.rawSize();
    }

    @Override
    public int getItemViewType(final int position) {
        // onCreateViewHolder turns this value back into an InfoType with fromValue.
        return InfoType.typeOf(itemSource.getItem(position));
    }

    public String getItemLabel(final int position) {
        // The date is formatted relative to the time captured when the adapter was built, and the
        // result is cast to String.
        return (String) formatter.formatRelativeDate(itemSource.getItem(position).getDate(), false);
    }

    /**
     * 選択されている項目のセットを返却する
     *
     * @return 選択されているセット
     */
    public Set<ThumbData> getSelectedItems() {
        // This is the adapter's own set, so changes made by the caller alter what the adapter
        // shows as selected.
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(final boolean enabled) {
        selectionMode = enabled;

        // 選択解除の場合は選択情報を初期化
        if (!enabled) {
            clearSelection();
        }

        // 選択モード
        notifyItemRangeChanged(0, itemSource.rawSize(), SelectionPayload.CHECKABLE);
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(enabled);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List<Object> payloads) {
        if (holder instanceof ThumbViewHolder && !payloads.isEmpty()) {
            final PositionedItem item = itemSource.getItem(position);
            // Only the first payload is read; any others merged into the same update are ignored.
            final Object payload = payloads.get(0);
            if (payload == SelectionPayload.CHECKABLE) {
                ((ThumbViewHolder) holder).setItemVisibilities(selectionMode, selectedItems.contains(item));
            } else if (payload == SelectionPayload.CHECK_STATE) {
                ((ThumbViewHolder) holder).setChecked(selectedItems.contains(item));
            } else {
                // A payload that is not a SelectionPayload gets a full bind through the default
                // implementation.
                super.onBindViewHolder(holder, position, payloads);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (InfoType.fromValue(viewType)) {
            case IMAGE:
                final ThumbViewHolder holder = new ThumbViewHolder(
                        (FrameLayout) inflater.inflate(R.layout.view_backupitem_list_item_thumbnail, parent, false),
                        thumbnailCache,
                        duplicationChecker,
                        loadChecker,
                        mainHandler,
                        null,
                        imageLoader
                );
                holder.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative adapter position means the holder is not tied to a row just
                        // now, for example while it is being removed, so the click is dropped.
                        final int position = holder.getAdapterPosition();
                        if (position < 0) {
                            return;
                        }

                        final PositionedItem item = itemSource.getItem(position);
                        if (item instanceof ThumbData) {
                            handleItemClick(holder, (ThumbData) item);
                        }
                    }
                });
                holder.setLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final int position = holder.getAdapterPosition();
                        if (position < 0) {
                            return false;
                        }

                        // A long press turns on selection mode if needed and then acts like a tap,
                        // so the pressed item's selection toggles right away.
                        if (!selectionMode) {
                            setSelectionMode(true);
                        }

                        final PositionedItem item = itemSource.getItem(position);
                        if (item instanceof ThumbData) {
                            handleItemClick(holder, (ThumbData) item);
                        }
                        return true;
                    }
                });
                return holder;
            case TITLE:
                // A title row's long-press listener is set once, here. Its plain tap listener is
                // set on each bind, and only while selection mode is on.
                final ListHeaderViewHolder holder2 = new ListHeaderViewHolder(inflater.inflate(R.layout.view_backupitem_list_item_title, parent, false), formatter);
                holder2.setItemLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final int position = holder2.getAdapterPosition();
                        if (position < 0) {
                            return false;
                        }

                        if (!selectionMode) {
                            setSelectionMode(true);
                        }

                        final PositionedItem item = itemSource.getItem(position);
                        if (item instanceof TitleData) {
                            toggleFolder(holder2, (TitleData) item);
                        }
                        return true;
                    }
                });
                return holder2;
            case FOOTER:
                final FooterViewHolder holder3 = new FooterViewHolder(inflater.inflate(R.layout.view_backupitem_list_item_footer, parent, false));
                holder3.bindClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a listener the tap does nothing, and the progress view is not
                        // shown.
                        if (footerListener != null) {
                            footerListener.onFooterClick();
                            holder3.showProgress();
                        }
                    }
                });
                return holder3;
            default:
                throw new IllegalArgumentException("invalid type check getItemViewType method.");
        }
    }

    public void updateItems(final GroupedDataList newItems) {
        // itemSource is filled with the new content in place, so the field keeps pointing at the
        // same list object.
        itemSource.replaceWith(newItems);

        // 選択情報の更新
        if (selectedItems.size() > 0 || selectedFolders.size() > 0) {
            final HashSet<GroupId> selectedGroups = new HashSet<>();
            // These hold the selected items that still appear in the new rows, matched by equals
            // and hashCode, and the groups they belong to.
            final HashSet<ThumbData> selectedItemsImmutable = new HashSet<>();

            synchronized (selectedItems) {
                // まず選択項目のみを取得
                for (final PositionedItem item : itemSource.getRawItems()) {
                    if (item instanceof ThumbData && selectedItems.contains(item)) {
                        selectedGroups.add(((ThumbData) item).getGroupId());
                        selectedItemsImmutable.add((ThumbData) item);
                    }
                }

                // 更新ができていないものを破棄する
                selectedItems.clear();
                // Selected items that no longer appear in the new list are dropped here.
                selectedItems.addAll(selectedItemsImmutable);
            }

            synchronized (selectedFolders) {
                // フォルダの選択状態を更新
                selectedFolders.clear();
                // Only groups that keep at least one selected item can keep their header. For
                // example, a fully selected group that gains a new item loses its header
                // selection.
                for (final GroupId groupId : selectedGroups) {
                    if (areAllSelected(itemSource.getItems(groupId))) {
                        selectedFolders.add(itemSource.getGroupHeader(groupId));
                    }
                }
            }
        }

        // 更新
        notifyDataSetChanged();
    }

    public void setFooterListener(final FooterListener footerListener) {
        this.footerListener = footerListener;
    }

    public void setItemListener(final ItemCheckListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setSelectionListener(final SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final PositionedItem item = itemSource.getItem(position);
        // The position is stored only while it is still -1, so an item keeps the first position it
        // was bound at.
        if (item.getPosition() == -1) {
            item.setPosition(position);
        }

        if (holder instanceof ThumbViewHolder) {
            final ThumbViewHolder holder_ = (ThumbViewHolder) holder;
            // The cast relies on the view type chosen from this same item in getItemViewType.
            holder_.bindThumb((ThumbData) item, selectionMode, selectedItems.contains(item), columnCount);
        } else if (holder instanceof ListHeaderViewHolder) {
            final ListHeaderViewHolder holder_ = (ListHeaderViewHolder) holder;
            holder_.bind((TitleData) item, selectionMode, selectedFolders.contains(item));

            if (selectionMode) {
                // A tap toggles the whole folder only in selection mode. Outside it the listener
                // is cleared, and the row reacts only to a long press.
                holder_.setItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final int position = holder_.getAdapterPosition();
                        if (position < 0) {
                            return;
                        }

                        final PositionedItem item = itemSource.getItem(position);
                        if (item instanceof TitleData) {
                            toggleFolder(holder_, (TitleData) item);
                        }
                    }
                });
            } else {
                holder_.setItemClickListener(null);
            }
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder holder_ = (FooterViewHolder) holder;
            // Every full bind returns the footer to its text state, undoing the progress view
            // shown by a tap.
            holder_.showText();
        }
    }

    /**
     * フッタクリック時の処理
     */
    public interface FooterListener {
        void onFooterClick();
    }

    /**
     * @param boolean 選択状態になったかどうか、falseの場合はすべて選択解除されていることを意味する
     */
    public interface SelectionListener {
        void onSelectionModeChanged(final boolean isSelectionMode);

        /**
         * count is the number of selected items only; selected folders are not counted.
         */
        void onSelectionChanged(final int count);
    }

    public interface ItemCheckListener {
        /**
         * Called only for taps outside selection mode. isLoad is the holder's isLoaded flag at the
         * time of the tap.
         */
        void onItemChecked(final ThumbData item, final boolean isLoad);
    }
}
