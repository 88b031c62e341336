/*
 * Collects apps under a name and an optional permission group entry. Apps keep their insertion
 * order and are read back by index.
 */
package app.permissions;

import java.util.ArrayList;
import java.util.List;

public class AppList {

    private String name;
    private List<AppPermissions> apps;
    private PermissionRegistry.PermissionEntry group;

    public AppList(String name) {
        // Appending an empty string turns a null name into the text null.
        this.name = name + "";
        this.apps = new ArrayList<AppPermissions>();
    }

    public void addApp(AppPermissions app) { this.apps.add(app); }

    public AppPermissions getApp(int position) { return apps.get(position);}

    public int getAppCount() { return apps.size();}

    public PermissionRegistry.PermissionEntry getGroup() {
        return group;
    }

    public void setGroup(PermissionRegistry.PermissionEntry group) {
        this.group = group;
    }

}
