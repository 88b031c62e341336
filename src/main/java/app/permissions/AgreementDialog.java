/*
 * Builds a non-dismissable agreement prompt from one inflated layout: a header with heading text
 * and icon, a vertical list of title and description rows, and up to two buttons. The constructor
 * looks the views up once. Callers then fill the dialog through setHeading or setTitle, setIcon,
 * addItem and the two button setters before showing it. Each button setter makes its button and
 * the button bar visible and recomputes the dividers. Either button runs its listener and then
 * cancels the dialog.
 */
package app.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.weltalin.android.ybackup.R;

public class AgreementDialog extends Dialog {
	private LinearLayout headerLayout = null;
	private FrameLayout iconFrame = null;
	private LinearLayout buttonsLayout = null;
	private LinearLayout itemsContainer = null;
	private TextView titleView = null;
	private Button agreeButton = null;
	private Button disagreeButton = null;
	/**
	 * Used only by addItem to inflate each item row.
	 */
	private LayoutInflater inflater = null;

	public AgreementDialog(Activity activity) {
		super(activity, R.style.agreement_theme);
		this.setContentView(R.layout.agreement_dialog);
		this.headerLayout = (LinearLayout) findViewById(R.id.header_layout);
		this.iconFrame = (FrameLayout) findViewById(R.id.icon_frame);
		this.buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
		this.itemsContainer = (LinearLayout) findViewById(R.id.items_container);
		this.titleView = (TextView) findViewById(R.id.title_view);
		this.agreeButton = (Button) findViewById(R.id.agree_button);
		this.disagreeButton = (Button) findViewById(R.id.disagree_button);
		this.inflater = activity.getLayoutInflater();
		// This only blocks outside touches; whether Back cancels is left to callers, as the
		// factory does with setCancelable(false).
		this.setCanceledOnTouchOutside(false);
	}

	public void addItem(String title, String description) {
		// Each call appends one new row to itemsContainer, so rows appear in call order; duplicate
		// titles are not checked.
		View container = this.inflater.inflate(R.layout.agreement_item, null);
		TextView titleView = (TextView) container.findViewById(R.id.item_title);
		TextView descriptionView = (TextView) container.findViewById(R.id.item_description);
		titleView.setText(title);
		descriptionView.setText(description);
		this.itemsContainer.addView(container);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setAgreeButton(String text, final View.OnClickListener listener) {
		// This is the same view the constructor stored; the listener below passes this button to
		// the caller's listener.
		this.agreeButton = (Button) findViewById(R.id.agree_button);
		this.agreeButton.setText(text);
		this.agreeButton.setVisibility(View.VISIBLE);
		this.buttonsLayout.setVisibility(View.VISIBLE);
		// Must run after this button is made visible, so the divider check sees the new state.
		this.updateButtonVisibility();

		this.agreeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(agreeButton);
				}

				// Runs after the listener, so the dialog closes on every click, even when listener
				// is null.
				cancel();
			}
		});
	}

	/**
	 * @param text
	 *            ダイアログのボタンに表示する文字を指定してください（例：「同意しない」）
	 * @param listener
	 *            ボタンがクリックされたときに呼び出されるリスナーを設定します（このディスパッチでボタンがクリックされたときに呼び出されます）
	 */
	public void setDisagreeButton(String text, final View.OnClickListener listener) {
		this.disagreeButton = (Button) findViewById(R.id.disagree_button);
		this.disagreeButton.setText(text);
		this.disagreeButton.setVisibility(View.VISIBLE);
		this.buttonsLayout.setVisibility(View.VISIBLE);
		// Same divider recomputation as setAgreeButton; once both setters have run, both buttons
		// are visible and both dividers end up hidden.
		this.updateButtonVisibility();

		this.disagreeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(disagreeButton);
				}

				cancel();
			}
		});
	}

	public void setHeading(String title) {
		// The heading view is separate from titleView, which nothing here writes; showing
		// headerLayout reveals it together with any icon.
		TextView title_view = (TextView) findViewById(R.id.heading);
		title_view.setText(title);
		this.headerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		// Overridden so a resource title goes into the in-layout heading instead of the window
		// title.
		this.setHeading(getContext().getResources().getString(titleId));
	}

	/**
	 * @param drawable
	 *            ダイアログに表示するアイコンのDrawableを指定してください
	 */
	public void setIcon(Drawable drawable) {
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageDrawable(drawable);
		// Shown even when drawable is null, which is what the factory passes when the icon lookup
		// fails.
		icon.setVisibility(View.VISIBLE);
		this.headerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Dividers are hidden only when both buttons are visible and are shown for zero or one. For
	 * example, after setAgreeButton alone they stay visible unless the layout already shows the
	 * disagree button.
	 */
	private void updateButtonVisibility() {
		// 両方のボタンが見えているなら
		if (this.agreeButton.getVisibility() == View.VISIBLE && this.disagreeButton.getVisibility() == View.VISIBLE) {
			// 上下の区切りは消す
			this.findViewById(R.id.divider_top).setVisibility(View.GONE);
			this.findViewById(R.id.divider_bottom).setVisibility(View.GONE);
		} else {
			// さもなければ区切りを表示
			this.findViewById(R.id.divider_top).setVisibility(View.VISIBLE);
			this.findViewById(R.id.divider_bottom).setVisibility(View.VISIBLE);
		}
	}
}
