/*
 * Bundles one message's API version, its command kind, the per-package statuses and the dock's
 * details as settable fields, each null until set.
 */
package app.initstatus.model;

import java.util.List;

/**
 * A request or answer exchanged with the dock; InitializationStatusXml converts it to and from
 * XML.
 */
public class StatusMessage {
    private String apiVersion;
    /**
     * The CommandType telling which request or answer this message is.
     */
    private CommandType apiDataKind;
    private List<ApplicationStatus> packageStatuses;
    private DockInformation dockInformation;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public CommandType getApiDataKind() {
        return apiDataKind;
    }

    public void setApiDataKind(CommandType apiDataKind) {
        this.apiDataKind = apiDataKind;
    }

    public List<ApplicationStatus> getPackageStatuses() {
        return packageStatuses;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setPackageStatuses(List<ApplicationStatus> packageStatuses) {
        this.packageStatuses = packageStatuses;
    }

    public DockInformation getDockInformation() {
        return dockInformation;
    }

    public void setDockInformation(DockInformation dockInformation) {
        this.dockInformation = dockInformation;
    }
}
