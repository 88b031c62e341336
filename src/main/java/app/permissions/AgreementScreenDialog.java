/*
 * Runs a two-step agreement flow inside one dialog by swapping its content view. The checklist
 * step lists each loaded app entry from AgreementManager with a checkbox. Next builds permission
 * groups from the ticked apps and moves to the agreement step, which shows those groups in an
 * expandable list and accepts only after the list has been scrolled to its end. Back returns to
 * the checklist. Decline saves every app as rejected and Accept saves each app's ticked state;
 * both then notify the listener, close the dialog and reset the shared manager state. The current
 * step is kept in AgreementManager, not here.
 */
package app.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class AgreementScreenDialog extends Dialog {
	private Activity activity;
	private AgreementManager.AgreementListener listener;
	private PermissionRegistry permissionList;
	/**
	 * Cleared each time the agreement step is shown, set once by the scroll listener, and checked
	 * by Accept.
	 */
	private boolean scrolledToEnd;

	public AgreementScreenDialog(Activity activity, PermissionRegistry permissionList, AgreementManager.AgreementListener listener) {
		super(activity, R.style.agreement_theme);
		this.activity = activity;
		this.permissionList = permissionList;
		this.listener = listener;

		// A screen value matching neither case leaves the dialog with no content view.
		switch (AgreementManager.getScreen()) {
		case AgreementManager.SCREEN_LIST:
			this.showCheckList();
			break;
		case AgreementManager.SCREEN_AGREE:
			this.showAgreement();
			break;
		}
	}

	private void showCheckList() {
		this.setContentView(R.layout.agreement_checklist);
		this.setCanceledOnTouchOutside(false);

		List<PackageItem> data = new ArrayList<PackageItem>();
		int count = AgreementManager.getEntryCount();

		// データを作成
		for (int i = 0; i < count; i++) {
			AppPermissions entry = AgreementManager.getEntry(i);

			// 読み込みに成功したエントリのみ追加します
			if (entry.isLoaded()) {
				PackageItem item = new PackageItem();
				item.setEntry(entry);
				data.add(item);
			}
		}

		PermissionAdapter adapter = new PermissionAdapter(this.activity, 0, data);
		Bitmap imageLogo = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.agreement_logo);

		// ロゴ設定
		ImageView imageAppLogo = (ImageView) this.findViewById(R.id.header_image);
		imageAppLogo.setImageBitmap(imageLogo);

		// リストを設定
		ListView list = (ListView) this.findViewById(R.id.list);
		list.setAdapter(adapter);

		// ボタンに処理を設定
		Button next_button = (Button) this.findViewById(R.id.next_button);
		next_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must run before showAgreement, which reads the groups this builds.
				AgreementManager.buildPermissionGroups(activity, permissionList);
				AgreementManager.setScreen(AgreementManager.SCREEN_AGREE);
				showAgreement();
			}
		});

		// 拒否処理
		Button disagree_button = (Button) this.findViewById(R.id.decline_button);
		disagree_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save result is not checked; onDecline is delivered whether or not the
				// provider write changed any row.
				AgreementManager.saveEntries(activity, true);
				listener.onDecline();
				cancel();
				// reset runs last, after the save has read the entries.
				AgreementManager.reset();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void showAgreement() {
		this.setContentView(R.layout.agreement_screen);
		this.setCanceledOnTouchOutside(false);

		scrolledToEnd = false;

		List<GroupItem> data = new ArrayList<GroupItem>();
		int count = AgreementManager.getGroupCount();

		// データを作成
		for (int i = 0; i < count; i++) {
			AppList group = AgreementManager.getGroup(i);

			GroupItem item = new GroupItem();
			item.setGroup(group);
			data.add(item);
		}

		// GroupAdapterにセット
		GroupAdapter adapter = new GroupAdapter(this.activity, data);
		Bitmap imageLogo = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.agreement_logo);

		// ロゴを設定
		ImageView imageAppLogo = (ImageView) this.findViewById(R.id.header_image);
		imageAppLogo.setImageBitmap(imageLogo);

		// リストを設定
		ExpandableListView list = (ExpandableListView) this.findViewById(R.id.list);
		list.setAdapter(adapter);

		// 最後までスクロールしたら同意ボタンを有効にします
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: 12 rows in total, first visible row 8 and 4 rows visible gives 8+4=12,
				// which counts as the end.
				boolean end = (totalItemCount == (firstVisibleItem + visibleItemCount));

				// The flag stops the button from being re-enabled and its background reloaded on
				// every later scroll callback.
				if (end && !scrolledToEnd) {
					Button accept = (Button) findViewById(R.id.accept_button);
					accept.setEnabled(true);
					accept.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.scroll_button_background));
					scrolledToEnd = true;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		Button back_button = (Button) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checklist is rebuilt from the same entries, so ticks made earlier reappear
				// through isValid.
				AgreementManager.setScreen(AgreementManager.SCREEN_LIST);
				showCheckList();
			}
		});

		Button accept_button = (Button) this.findViewById(R.id.accept_button);
		accept_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again on tap, so the end must have been reached whatever enabled state
				// the layout gives the button at first.
				if (!scrolledToEnd) {
					// まだ最後までスクロールしていないことを通知します
					String mes = activity.getResources().getString(R.string.scroll_required);
					Toast toast = Toast.makeText(activity, mes, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// 同意しました
					AgreementManager.saveAgreements(activity);
					// The listener is notified regardless of the save result; then the dialog
					// closes and the shared state is cleared.
					listener.onAccept();
					cancel();
					AgreementManager.reset();
				}
			}
		});
	}

	/**
	 * Ignored, so a title never alters either step's layout.
	 */
	@Override
	public void setTitle(int titleId) {
		// nop
	}
}
