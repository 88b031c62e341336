/*
 * Header row holder that shows a relative-date title and a selection label for a list section.
 * bind writes the title, the label's visibility and text, and records the selected flag that
 * isSelected later reports. Click and long-click listeners attach to the title parent, not to the
 * whole row.
 */
package app.ui;

import static app.util.Preconditions.checkNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TitleData;
import app.prefs.RelativeDateFormatter;

import jp.co.weltalin.android.ybackup.R;

public class ListHeaderViewHolder extends RecyclerView.ViewHolder {

    private final View titleParent;
    private final TextView titleText;
    private final TextView selectionText;
    private final RelativeDateFormatter formatter;

    private boolean selected;

    public ListHeaderViewHolder(View view, RelativeDateFormatter formatter) {
        super(checkNotNull(view));
        titleParent = checkNotNull(view.findViewById(R.id.title_parent));
        titleText = checkNotNull(view.findViewById(R.id.text_list_title));
        selectionText = checkNotNull(view.findViewById(R.id.text_list_selection));
        this.formatter = checkNotNull(formatter);
    }

    private String formatTitle(TitleData data) {
        // The cast assumes formatRelativeDate returns a String at runtime; any other CharSequence
        // type would throw ClassCastException here.
        return (String) formatter.formatRelativeDate(data.getDate(), true);
    }

    public void bind(TitleData data, boolean selectMode, boolean selected) {
        checkNotNull(data);
        titleText.setText(formatTitle(data));
        selectionText.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The label names the action a tap would take, so it reads deselection when already
        // selected; the text is set even while the label is hidden.
        selectionText.setText(
                selected ? R.string.deselection : R.string.selection);
        // Only bind updates this flag, so isSelected reflects the last bind call, not any later
        // click.
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        titleParent.setOnClickListener(listener);
        // A null listener alone leaves the view clickable, so clickable is cleared explicitly;
        // passing a listener again makes it clickable through setOnClickListener.
        if (listener == null) {
            titleParent.setClickable(false);
        }
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        titleParent.setOnLongClickListener(listener);
        if (listener == null) {
            titleParent.setLongClickable(false);
        }
    }
}
