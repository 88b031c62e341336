/*
 * Footer row holder that switches between a text view and a progress view, starting in text mode,
 * and forwards clicks on the whole row to one listener.
 */
package app.ui;

import static app.util.Preconditions.checkNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.weltalin.android.ybackup.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    private final View root;

    public FooterViewHolder(View view) {
        super(view);
        root = checkNotNull(view);
        this.showText();
    }


    public void bindClick(View.OnClickListener listener) {
        root.setOnClickListener(listener);
    }

    /**
     * The two states are exclusive: each method shows one child and sets the other GONE, so the
     * hidden one takes no layout space.
     */
    public void showProgress() {
        root.findViewById(R.id.text_footer).setVisibility(View.GONE);
        root.findViewById(R.id.progress_footer).setVisibility(View.VISIBLE);
    }

    public void showText() {
        root.findViewById(R.id.text_footer).setVisibility(View.VISIBLE);
        root.findViewById(R.id.progress_footer).setVisibility(View.GONE);
    }
}
