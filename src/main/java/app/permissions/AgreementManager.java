/*
 * Holds process-wide static state for an agreement record that is read from and written to a
 * content provider. That state is a list of per-app entries with this package first, a decided
 * flag, the permission groups built for the agreement screen, and which screen is current.
 * showIfNeeded is the entry point: getStatus loads this package's permissions and the provider
 * rows, then the listener is notified at once or one of two dialogs is built. The screen dialog
 * later calls syncEntries, buildPermissionGroups, saveEntries and reset on this state, so
 * loadAgreements must have run before any of them. reset clears everything, so the next getStatus
 * queries the provider again.
 */
package app.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AgreementManager {
	/**
	 * Null until loadAgreements first runs; index 0 is this package when its row is present.
	 */
	private static List<AppPermissions> entries;
	/**
	 * True only when a provider row named _DECIDED carries the value "true".
	 */
	private static boolean decided;
	private static boolean loaded = false;
	protected static final Uri agreementUri = Uri.parse("content://jp.co.weltalin.android.ymsetupcore.agreementprovider/");
	protected static final int SCREEN_LIST = 0;
	protected static final int SCREEN_AGREE = 1;
	/**
	 * Outlives dialog instances, so a new AgreementScreenDialog reopens on the same step until
	 * reset.
	 */
	private static int screen = SCREEN_LIST;
	/**
	 * Rebuilt by buildPermissionGroups, with one AppList per displayable permission name.
	 */
	private static List<AppList> permissionGroups;

	public AgreementManager() {
	}

	protected static AppList getGroup(int index) {
		return permissionGroups.get(index);
	}

	protected static int getGroupCount() {
		return permissionGroups.size();
	}

	protected static AppPermissions getEntry(int index) {
		return entries.get(index);
	}

	protected static int getEntryCount() {
		return entries.size();
	}

	/**
	 * Linear scan by package name; returns the matching entry's isSystem() result, or false when
	 * the package has no row.
	 */
	protected static boolean isAccepted(String packageName) {
		int size = entries.size();

		for (int i = 0; i < size; i++) {
			AppPermissions prs = entries.get(i);

			if (prs.getPackageName().equals(packageName)) {
				return prs.isSystem();
			}
		}

		return false;
	}

	protected static boolean isDecided() {
		return decided;
	}

	/**
	 * ダイアログを生成します。 パーミッションの読み込み状態をもとに、ステータスに応じたダイアログを生成します。
	 * 
	 * @return 指定されたステータスに応じたダイアログを返します。ステータスが適応できない場合はnullを返します
	 */
	public static Dialog createDialog(Activity activity, AgreementListener listener, int status) {
		// Only statuses 2 and 3 need a dialog; 0, 1, -1 and any other value yield null.
		switch (status) {
		case 3:
			return AgreementDialogFactory.createDialog(activity, listener);

		case 2:
			return createScreenDialog(activity, listener);

		default:
			return null;
		}
	}

	/**
	 * 設定されたパーミッションや前提となるデータ群をもとに、 アプリ用の同意画面を生成します。
	 * ユーザに使用許諾を求めるプロンプトを動的に生成します。
	 * 
	 * @param activity
	 *            同意画面が動作するActivity
	 * @param listener
	 *            同意結果を受け取るリスナー
	 * @return 同意画面のDialogです。
	 */
	public static AgreementScreenDialog createScreenDialog(Activity activity, AgreementListener listener) {
		// Full registry: every permission in the bundled CSV, which buildPermissionGroups later
		// extends with system lookups.
		PermissionRegistry rgst = new PermissionRegistry(activity, true);

		// Relies on entries having been filled by the loadAgreements call inside getStatus; the
		// success result is ignored here.
		syncEntries(activity);
		// 同意ダイアログを構築していきましょう
		AgreementScreenDialog dialog = new AgreementScreenDialog(activity, rgst, listener);
		dialog.setCancelable(false);

		return dialog;
	}

	protected static int getScreen() {
		return screen;
	}

	/**
	 * このアプリにおける使用許諾の同意ダイアログのステータスを返します
	 * 
	 * @param activity
	 *            現在のActivity
	 * @return ステータスを表す整数値（ステータスの意味は以下のとおりです）
	 *         <ul>
	 *         <li>0 -- このアプリに関する使用許諾に同意済み。ダイアログは不要です
	 *         <li>1 -- パーミッションを必要としないアプリです
	 *         <li>2 -- パーミッションの一覧画面を表示する状態です
	 *         <li>3 -- 同意ダイアログを表示する状態です
	 *         <li>-1 -- アプリのパーミッション情報を読み込めませんでした
	 *         </ul>
	 */
	public static int getStatus(Activity activity) {
		// A fresh instance, used only to count this package's own permissions.
		AppPermissions app = new AppPermissions(activity.getPackageName(), false);

		if (!app.loadPermissions(activity)) {
			// アプリのパーミッション情報を読み込めません
			return -1;
		}

		// パーミッションの設定を必要としないアプリ
		if (app.getPermissionCount() == 0) {
			return 1;
		}

		// Example: rows _DECIDED=true plus this package, with isAccepted true, give 0. The same
		// rows without _DECIDED give 2. No row for this package, or a failed query, gives 3.
		if (loadAgreements(activity)) {
			// 同意データにこのアプリが含まれています
			if (isDecided()) {
				// このアプリに同意済みならば
				if (isAccepted(activity.getPackageName())) {
					return 0;
				} else {
					// 同意していないため同意ダイアログが必要です
					return 3;
				}
			} else {
				// まだ決定されていないためパーミッションの一覧画面を出す必要があります
				return 2;
			}
		} else {
			// 同意データが得られていないため新規ダイアログが必要です
			return 3;
		}
	}

	protected static synchronized boolean loadAgreements(Activity activity) {
		// Cached after the first successful query, and a failed query leaves loaded false so the
		// next call retries. A cached call answers from the entries: this package, when found, is
		// first.
		if (loaded) {
			return !entries.isEmpty() && entries.get(0).getPackageName().equals(activity.getPackageName());
		}

		// Fresh lists are made before the query, so after a failed query entries is empty but
		// non-null and loaded stays false.
		entries = new ArrayList<AppPermissions>();
		permissionGroups = new ArrayList<AppList>();
		decided = false;

		ContentResolver resolver = activity.getContentResolver();
		Cursor result = null;

		try {
			result = resolver.query(agreementUri, null, null, null, null);
		} catch (Exception e) {
			return false;
		}

		if (result == null) {
			return false;
		}

		String this_name = activity.getPackageName();
		decided = false;

		boolean found = false;

		// Column 0 is read as a package name or the _DECIDED marker, and column 1 as its value,
		// where only "true" counts as true.
		while (result.moveToNext()) {
			String pname = result.getString(0);
			String value = result.getString(1);

			// _DECIDED is a marker row, not an app, and never enters entries.
			if (pname.equals("_DECIDED")) {
				if (value.equals("true")) {
					decided = true;
				}
			} else if (pname.equals(this_name)) {
				// リストの先頭に自分を置く
				entries.add(0, new AppPermissions(pname, value.equals("true")));
			} else {
				// Other apps keep provider order after this package.
				entries.add(new AppPermissions(pname, value.equals("true")));
			}

			if (pname.equals(this_name)) {
				found = true;
			}
		}

		result.close();
		loaded = true;

		return found;
	}

	protected static boolean syncEntries(Activity activity) {
		int size = entries.size();
		String this_name = activity.getPackageName();
		boolean success = true;

		for (int i = 0; i < size; i++) {
			AppPermissions entry = entries.get(i);

			// アプリのパーミッションを調べます
			if (!entry.loadPermissions(activity)) {
				// アプリがインストールされていない可能性があります
				success = false;

				continue;
			}

			// 自分自身の場合は選択出来なくなる
			if (entry.getPackageName().equals(this_name)) {
				// Marks this package's row as fixed; PermissionAdapter disables the checkbox of
				// selected entries, so it cannot be unticked.
				entry.setSelected(true);

				continue;
			}

			// Every other loaded app stays editable by the user.
			entry.setSelected(false);
		}

		return success;
	}

	protected static boolean buildPermissionGroups(Activity activity, PermissionRegistry pr) {
		int size = entries.size();
		PackageManager pm = activity.getPackageManager();
		AppList group = null;
		PermissionRegistry.PermissionEntry perm = null;
		PermissionInfo pri = null;
		// Rebuilt from scratch on each call, so only apps whose isValid is currently true, as set
		// by the checklist checkboxes, are counted.
		permissionGroups.clear();
		HashMap<String, AppList> groupMap = new HashMap<String, AppList>();

		for (int i = 0; i < size; i++) {
			AppPermissions app = entries.get(i);

			if (app.isValid()) {
				int perms = app.getPermissionCount();

				for (int j = 0; j < perms; j++) {
					String perm_name = app.getPermission(j);

					// Example: apps A then B both request permission P. A's pass creates the group
					// for P, and B's pass takes the else branch and is appended, giving one group
					// that lists A and B. Group order follows first appearance.
					if ((group = groupMap.get(perm_name)) == null) {
						perm = pr.findPermission(perm_name);

						// Not in the CSV: ask the system, and when it has both a label and a
						// description, add the permission to the registry so later lookups hit.
						if (perm == null) {
							try {
								pri = pm.getPermissionInfo(perm_name, 0);
								String descr = null;
								String label = null;

								if (pri == null) {
									continue;
								}

								if (pri.loadDescription(pm) == null) {
									continue;
								}

								if (pri.loadLabel(pm) == null) {
									continue;
								}

								descr = pri.loadDescription(pm).toString();
								label = pri.loadLabel(pm).toString();

								if ((label == null) || (descr == null)) {
									continue;
								}

								perm = pr.addPermission(perm_name, label, descr);
							} catch (Exception e) {
							}
						}

						// Permissions without usable text never enter groupMap, so they are looked
						// up again for each app that requests them.
						if (pr.isDisplayable(perm)) {
							group = new AppList(perm_name);
							group.setGroup(perm);
							permissionGroups.add(group);
							groupMap.put(perm_name, group);
							group.addApp(app);
						}
					} else {
						// 設定済み
						group.addApp(app);

						continue;
					}
				}
			}
		}

		return true;
	}

	protected static void reset() {
		// エントリをリセット
		entries = null;
		permissionGroups = null;
		decided = false;
		loaded = false;
		screen = SCREEN_LIST;
	}

	protected static boolean saveAgreements(Activity activity) {
		return saveEntries(activity, false);
	}

	/**
	 * Writes one boolean per entry, keyed by package name, in a single update: all false when
	 * reject is true, otherwise each entry's isValid. Success means the provider reported at least
	 * one changed row; an exception or a zero count is failure.
	 */
	protected static boolean saveEntries(Activity activity, boolean reject) {
		ContentResolver resolver = activity.getContentResolver();
		ContentValues values = new ContentValues();
		int size = entries.size();

		// エントリを挿入します。
		for (int i = 0; i < size; i++) {
			AppPermissions entry = entries.get(i);

			if (reject) {
				values.put(entry.getPackageName(), false);
			} else {
				values.put(entry.getPackageName(), entry.isValid());
			}
		}

		int count = 0;

		try {
			count = resolver.update(agreementUri, values, null, null);
		} catch (Exception e) {
			return false;
		}

		if (count != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定されたステータスに応じた挙動（リスナーへの通知と、不要な場合のダイアログの生成の抑止）を行います
	 * 
	 * @param listener
	 *            結果を受け取るリスナー
	 * @param status
	 *            現在のアプリのステータス
	 * @return リスナーに通知したか否か（statusが0または1のときにリスナーを呼び出してtrueを返します）
	 */
	public static boolean notifyIfDone(AgreementListener listener, int status) {
		// listener is called without a null check, so it must be non-null when the status is 0 or
		// 1.
		switch (status) {
		case 0:
		case 1:
			// ダイアログは不要なので、直ちにリスナーを呼び出します
			listener.onAccept();

			return true;

		default:
			break;
		}

		return false;
	}

	protected static void setScreen(int screenId) {
		screen = screenId;
	}

	/**
	 * 同意ダイアログの表示が必要かをチェックして、必要な場合は同意ダイアログを表示します
	 * 
	 * @param activity
	 *            現在実行中のアクティビティ
	 * @param listener
	 *            同意結果を受け取るリスナーです
	 * @return 現在のステータス（0または1の場合、リスナー呼び出しがすでに行われているため注意してください）
	 */
	public static int showIfNeeded(Activity activity, AgreementListener listener) {
		int status = getStatus(activity);

		if (notifyIfDone(listener, status)) {
			return status;
		}

		// Status -1 gets neither a listener call nor a dialog, so the caller has to act on the
		// returned value.
		Dialog dialog = createDialog(activity, listener, status);

		if (dialog != null) {
			dialog.show();
		}

		return status;
	}

	public interface AgreementListener {
		/**
		 * ユーザが使用許可に同意した場合
		 */
		void onAccept();

		/**
		 * ユーザが使用許可に同意しなかった場合
		 */
		void onDecline();
	}
}
