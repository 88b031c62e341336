package app.permissions;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one package's label and requested permissions. loadPermissions fills them in on first use
 * from PackageManager.
 */
public class AppPermissions {
    // false : user app , true: system app
    private boolean system;
    // app name
    private String label;
    // true : selected
    private boolean selected;
    // package name
    private String packageName;
    // permission list
    private List<String> permissions;
    // false : package could not be found
    private boolean valid;
    //Loaded this or not
    private boolean loaded;

    public AppPermissions(String packageName, boolean system) {
        // Appending "" turns a null package name into the string "null", so the field is never
        // null.
        this.packageName = packageName + "";
        this.system = system;
        this.permissions = new ArrayList<String>();
        this.valid = true;
        this.selected = false;
        this.loaded = false;
    }

    /**
     * Add Permission List
     *
     * @param permission Permission Name
     */
    public void addPermission(String permission) {
        this.permissions.add(permission);
    }

    /**
     * system application
     *
     * @return true:system, false: user
     */
    public boolean isSystem() {
        return this.system;
    }

    // getter
    public String getLabel() {
        return label;
    }
    public boolean isSelected() {
        return selected;
    }
    public String getPackageName() {
        return packageName;
    }
    public String getPermission(int position) {
        return permissions.get(position);
    }
    public int getPermissionCount() {
        return permissions.size();
    }
    public boolean isValid() {
        return valid;
    }
    public boolean isLoaded() {
        return loaded;
    }

    // Set the details of app in this instance
    protected boolean loadPermissions(Activity activity){

        final PackageManager packageManager = activity.getPackageManager();
        // Once loaded, later calls return true at once without querying PackageManager again.
        if(loaded == true) {
            return true;
        }

        // Set default application name
        this.setLabel(this.packageName);

        // 1.Application name
        // Get application information of designated package
        try {
            // The label already defaults to the package name, so it stays readable even when this
            // lookup fails and the app is marked invalid.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.packageName, 0);

            // Load application name
            final String label = applicationInfo.loadLabel(packageManager).toString();
            if(label != null) {
                this.setLabel(label);
            }
        } catch (Exception e) {

            // Any exception here marks the app invalid, not only an unknown package. loaded stays
            // false, so a later call tries again.
            this.valid = false;
            return false;
        }

        // 2.Obtain permission list
        PackageInfo packageInfo;
        try {
            // Get package information of designated package
            packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS);

        } catch (PackageManager.NameNotFoundException e) {
            this.valid = false;
            return false;
        }

        // Collect the requested permissions without duplicates
        this.permissions.clear();
        // The map is used only as a seen-set. A permission listed twice is added once, in
        // first-seen order.
        HashMap<String, String> tmpPermissions = new HashMap<String, String>();

        final String[] permissions = packageInfo.requestedPermissions;
        // requestedPermissions is null for a package that requests nothing, and the list is then
        // left empty.
        if(permissions != null) {
            for(String permission:permissions) {
                if((tmpPermissions.get(permission) == null)) {
                    this.addPermission(permission);
                    tmpPermissions.put(permission,"");
                }
            }
        }

        // This is set only after both lookups have succeeded.
        this.loaded = true;
        return true;
    }

    // setter
    public void setLabel(String label) {
        // A null label becomes the string "null".
        this.label = label + "";
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
