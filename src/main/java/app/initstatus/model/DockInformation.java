package app.initstatus.model;

/**
 * The dock (the app that runs the initialization sequence) and its activity.
 */
public class DockInformation {
    private String dockPackageName;
    private String dockActivityName;

    public String getDockPackageName() {
        return dockPackageName;
    }

    public void setDockPackageName(String dockPackageName) {
        this.dockPackageName = dockPackageName;
    }

    public String getDockActivityName() {
        return dockActivityName;
    }

    public void setDockActivityName(String dockActivityName) {
        this.dockActivityName = dockActivityName;
    }
}
