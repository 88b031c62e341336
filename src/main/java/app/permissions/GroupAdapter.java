/*
 * Adapts a list of GroupItem, each wrapping one permission group, to an expandable list. Every
 * group row shows the permission's label and expands into exactly one child showing its
 * description and the labels of the apps that need it. Both kinds of view are inflated fresh on
 * each call, and convertView is never reused.
 */
package app.permissions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class GroupAdapter extends BaseExpandableListAdapter {
	private List<GroupItem> groups;
	private Context context;

	public GroupAdapter(Context context, List<GroupItem> groups) {
		this.context = context;
		this.groups = groups;
	}

	private View createGroupView() {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.group_header, null);

		return view;
	}

	@Override
	public Object getChild(int groupId, int childPosition) {
		// Each group has a single child, so the child is the group item itself and childPosition
		// is not used.
		return this.groups.get(groupId);
	}

	@Override
	public long getChildId(int groupId, int childId) {
		return childId;
	}

	@Override
	public View getChildView(int groupId, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		GroupItem item = (GroupItem) getChild(groupId, childPosition);
		AppList group = item.getGroup();
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.group_detail, null);
		PermissionRegistry.PermissionEntry perm = group.getGroup();
		String description = perm.getDescription();
		TextView descriptionView = (TextView) view.findViewById(R.id.group_description);
		descriptionView.setText(description);
		TextView appList = (TextView) view.findViewById(R.id.app_list);
		String app_list = "権限を必要とするアプリ: ";
		int size = group.getAppCount();
		boolean first = true;

		// Example: apps X, Y and Z where Y is not valid produce the prefix followed by X,Z; labels
		// are joined by a comma with no space.
		for (int i = 0; i < size; i++) {
			AppPermissions ap = group.getApp(i);

			if (ap.isValid()) {
				if (!first) {
					app_list += ",";
				} else {
					first = false;
				}

				app_list += ap.getLabel();
			}
		}

		appList.setText(app_list);

		return view;
	}

	@Override
	public int getChildrenCount(int groupId) {
		// Fixed at one, which is why getChild can ignore childPosition.
		return 1;
	}

	@Override
	public Object getGroup(int groupId) {
		return this.groups.get(groupId);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupId) {
		return groupId;
	}

	@Override
	public View getGroupView(int groupId, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupItem group_item = (GroupItem) getGroup(groupId);
		AppList group = group_item.getGroup();

		View view = this.createGroupView();
		TextView groupTitle = (TextView) view.findViewById(R.id.group_title);
		groupTitle.setText(group.getGroup().getLabel());

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they stay stable only while the groups list does not change.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupId, int childPosition) {
		return false;
	}
}
