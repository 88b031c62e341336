/*
 * Holder that wraps one AppPermissions entry as one row of the checklist step.
 */
package app.permissions;

public class PackageItem {
	private AppPermissions entry = null;

	public PackageItem() {
	}

	public AppPermissions getEntry() {
		return entry;
	}

	public void setEntry(AppPermissions entry) {
		this.entry = entry;
	}
}
