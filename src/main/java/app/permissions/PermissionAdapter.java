/*
 * Shows each PackageItem as a checkbox labelled with the app's label and ticked from its valid
 * flag. Toggling writes the flag back to the shared AppPermissions object, which AgreementManager
 * reads later when it builds groups and saves.
 */
package app.permissions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class PermissionAdapter extends ArrayAdapter<PackageItem> {
	private LayoutInflater inflater;

	public PermissionAdapter(Context context, int textViewResourceId, List<PackageItem> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageItem item = getItem(position);
		AppPermissions permissions = item.getEntry();

		View view = this.inflater.inflate(R.layout.permission_item, null);
		String title = permissions.getLabel();

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		checkbox.setText(title);
		checkbox.setChecked(permissions.isValid());
		// The entry is stored on the checkbox so the listener finds it without needing the
		// position.
		checkbox.setTag(permissions);

		if (permissions.isSelected()) {
			// 固定されたアプリは変更できない
			checkbox.setEnabled(false);
		}

		// Registered after setChecked, so setting the initial tick does not fire it.
		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPermissions perms = (AppPermissions) buttonView.getTag();

				if (buttonView.isChecked()) {
					perms.setValid(true);
				} else {
					perms.setValid(false);
				}
			}
		});

		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows themselves are not clickable; input goes only through the checkbox.
		return false;
	}
}
