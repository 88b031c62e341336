/*
 * Assembles the simple agreement dialog for this app. The app's label and icon become the header,
 * and each permission this package requests that has both a label and a description becomes a
 * bullet item. The agree and disagree buttons forward to the given listener. The dialog cannot be
 * cancelled, so it ends only through one of its buttons.
 */
package app.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AgreementDialogFactory {
	/**
	 * パッケージに指定されたパーミッションリストに基づいて、同意ダイアログを構築します
	 */
	public static AgreementDialog createDialog(final Activity activity, final AgreementManager.AgreementListener listener) {
		PackageManager pm = activity.getPackageManager();

		// アプリ名を取り出します
		String app_name = loadAppLabel(activity, pm);
		// アプリに設定されたアイコンを取り出します
		Drawable icon = loadAppIcon(activity, pm);

		// それでは早速同意ダイアログを構築していきましょう
		final AgreementDialog dialog = new AgreementDialog(activity);

		// 取り出したアプリ名と設定されたアイコンをダイアログに設定します
		dialog.setHeading(app_name);
		dialog.setIcon(icon);
		dialog.setCancelable(false);

		// 使用許諾が必要なパーミッションの一覧
		PermissionRegistry rgst = new PermissionRegistry(activity);
		int size = rgst.getCount();

		for (int i = 0; i < size; i++) {
			PermissionRegistry.PermissionEntry permission = rgst.getPermission(i);

			if ((permission.getLabel() != null) && (permission.getDescription() != null)) {
				dialog.addItem("・" + permission.getLabel(), permission.getDescription());
			}
		}

		// 「同意する」ボタンをダイアログに追加
		dialog.setAgreeButton("同意する", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null; AgreementDialog still closes after the click either
				// way.
				if (listener != null) {
					listener.onAccept();
				}
			}
		});

		// 「同意しない」ボタンをダイアログに追加
		dialog.setDisagreeButton("同意しない", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDecline();
				}
			}
		});

		return dialog;
	}

	private static Drawable loadAppIcon(Activity activity, PackageManager manager) {
		Drawable icon = null;

		try {
			icon = manager.getApplicationIcon(activity.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return icon;
	}

	private static String loadAppLabel(Activity activity, PackageManager manager) {
		return (String) manager.getApplicationLabel(activity.getApplicationInfo());
	}
}
