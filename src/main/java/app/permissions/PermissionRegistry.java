/*
 * Collects permission texts as PermissionEntry objects, keyed by permission name in a map and also
 * kept in a list for index access. The constructor first loads the bundled CSV into the map. It
 * then fills the list either with every CSV entry or with this package's requested permissions,
 * using the system's label and description for names the CSV lacks. addPermission lets
 * AgreementManager extend both the map and the list later. isDisplayable is the shared rule that
 * an entry needs a non-empty label and description.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class PermissionRegistry {
	private HashMap<String, PermissionEntry> permissionMap;
	private List<PermissionEntry> permissions;

	public PermissionRegistry(Activity activity) {
		this(activity, false);
	}

	/**
	 * Each row is a name followed by an optional label and description; fields past the third are
	 * ignored, and a later row with the same name replaces an earlier one. Returns null when the
	 * resource cannot be read.
	 */
	private HashMap<String, PermissionEntry> loadPermissionMap(Context context) {
		List<String[]> po = null;

		try {
			po = new CsvReader().readCsv(context, R.raw.permissions_csv);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (po == null) {
			return null;
		}

		HashMap<String, PermissionEntry> map = new HashMap<String, PermissionEntry>();
		int size = po.size();

		for (int i = 0; i < size; i++) {
			String[] ent = po.get(i);
			String name = ent[0], label = null, description = null;

			if (ent.length >= 2) {
				label = ent[1];
			}

			if (ent.length >= 3) {
				description = ent[2];
			}

			map.put(name, new PermissionEntry(name, label, description));
		}

		return map;
	}

	/**
	 * Plain text holder; label and description are null when the CSV row is short.
	 */
	public class PermissionEntry {
		public String name;
		public String label;
		public String description;

		public PermissionEntry(String name, String label, String description) {
			this.name = name;
			this.label = label;
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}

		public String getLabel() {
			return this.label;
		}
	}

	public PermissionEntry getPermission(int index) {
		return this.permissions.get(index);
	}

	public PermissionEntry findPermission(String name) {
		return this.permissionMap.get(name);
	}

	public int getCount() {
		return this.permissions.size();
	}

	public PermissionEntry addPermission(String name, String label, String description) {
		PermissionEntry perm = new PermissionEntry(name, label, description);
		this.permissionMap.put(name, perm);
		this.permissions.add(perm);

		return perm;
	}

	/**
	 * 設定されたパーミッションの一覧を初期化します
	 */
	public PermissionRegistry(Activity activity, boolean fullList) {
		// CSVファイルからパーミッションを読み込み、HashMapに保存
		this.permissionMap = this.loadPermissionMap(activity.getApplicationContext());
		this.permissions = new ArrayList<PermissionEntry>();

		// アプリが利用するパーミッションをAndroidシステムから取り出します
		PackageManager pm = activity.getPackageManager();
		PackageInfo pi;

		// Requested permissions keep manifest order; if this package cannot be looked up, the list
		// stays empty.
		if (!fullList) {
			try {
				pi = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();

				return;
			}

			String[] requestedPermissions = pi.requestedPermissions;
			int size = requestedPermissions.length;

			for (int i = 0; i < size; i++) {
				PermissionEntry entry = null;

				// An entry the CSV lacks is fetched from the system and cached in the map, so
				// findPermission finds it later.
				if ((entry = this.permissionMap.get(requestedPermissions[i])) == null) {
					// 記述がない権限の場合、システムに権限がないか尋ねます
					try {
						// システムから情報を得ます
						PermissionInfo info = pm.getPermissionInfo(requestedPermissions[i], 0);
						if (info == null) {
							continue;
						}

						if (info.loadDescription(pm) == null) {
							continue;
						}

						if (info.loadLabel(pm) == null) {
							continue;
						}

						String description = info.loadDescription(pm).toString();
						String label = info.loadLabel(pm).toString();

						if ((label == null) || (description == null)) {
							continue;
						}

						// 新しいパーミッションエントリを保存
						entry = new PermissionEntry(requestedPermissions[i], label, description);

						// ここで例外が発生しなかった場合は保存
						this.permissionMap.put(requestedPermissions[i], entry);
					} catch (PackageManager.NameNotFoundException e) {
						/* no luck */
					}
				}

				// CSV entries with empty text are filtered out here, just as system ones are.
				if ((entry != null) && this.isDisplayable(entry)) {
					// さらにチェックしたうえで
					this.permissions.add(entry);
				}
			}
		} else {
			// The full list follows HashMap iteration order and also includes CSV rows that lack a
			// label or a description.
			for (String perm : this.permissionMap.keySet()) {
				this.permissions.add(this.permissionMap.get(perm));
			}
		}
	}

	protected boolean isDisplayable(PermissionEntry entry) {
		if (entry == null) {
			return false;
		}

		// TextUtils.isEmpty treats null and "" alike, so either one makes the entry undisplayable.
		if (TextUtils.isEmpty(entry.getLabel()) || TextUtils.isEmpty(entry.getDescription())) {
			return false;
		}

		return true;
	}
}
