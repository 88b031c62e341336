/*
 * Holder that pairs one AppList with one row of the agreement step's expandable list.
 */
package app.permissions;

public class GroupItem {
	private AppList group = null;

	public GroupItem() {
	}

	public AppList getGroup() {
		return group;
	}

	public void setGroup(AppList group) {
		this.group = group;
	}
}
