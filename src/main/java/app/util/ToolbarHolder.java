/*
 * Configures a toolbar view found by id. The setters record a title, a navigation icon and a click
 * listener and return this for chaining. build applies them to the toolbar's title text and
 * navigation button and returns the toolbar view. Values set after build take effect only when
 * build is called again.
 */
package app.util;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.R;

/**
 * ツールバー向けクラス。
 */
public class ToolbarHolder {

    /**
     * ビルドするルートビュー。
     */
    private final View rootView;

    /**
     * 画面タイトル。
     */
    private String title;

    /**
     * 戻るボタンのアイコン。
     */
    private int navigationIcon;

    /**
     * 戻るボタンのリスナー。
     */
    private View.OnClickListener navigationClickListener;


    public ToolbarHolder(final View parent, final int toolbarId) {
        // The toolbar id must exist under parent; otherwise rootView is null and both setTitle and
        // build fail.
        rootView = parent.findViewById(toolbarId);
    }


    /**
     * ルートビューをビルドする。
     *
     * @return ルートビュー。
     */
    public View build() {
        if (title != null) {
            ((TextView) rootView.findViewById(R.id.title)).setText(title);
        }
        // Zero means no icon was set, so the button keeps its current image.
        if (navigationIcon != 0) {
            ((ImageButton) rootView.findViewById(jp.co.weltalin.android.ybackup.R.id.navigation_button)).setImageResource(navigationIcon);
        }
        // Without a listener the navigation button is hidden with GONE, even if an icon was set.
        if (navigationClickListener != null) {
            rootView.findViewById(jp.co.weltalin.android.ybackup.R.id.navigation_button).setVisibility(View.VISIBLE);
            rootView.findViewById(jp.co.weltalin.android.ybackup.R.id.navigation_button).setOnClickListener(navigationClickListener);
        } else {
            rootView.findViewById(jp.co.weltalin.android.ybackup.R.id.navigation_button).setVisibility(View.GONE);
        }

        return rootView;
    }

    public ToolbarHolder setNavigationClickListener(final View.OnClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
        return this;
    }

    public ToolbarHolder setNavigationIcon(final int navigationIcon) {
        this.navigationIcon = navigationIcon;
        return this;
    }

    public ToolbarHolder setTitle(final int titleId) {
        // The string is resolved immediately, using the toolbar's context.
        this.title = rootView.getContext().getString(titleId);
        return this;
    }
}
