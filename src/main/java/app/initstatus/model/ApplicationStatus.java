/*
 * Holds one package's initialization state, as carried in a StatusMessage's list of package
 * statuses, as a mutable bean: the activity to start and its intent flags, which features the
 * package supports, whether initialization is running or done, and its parameters. Fields that are
 * never set keep Java defaults: false for the flags, 0 for the intent flags and null for the
 * strings and the list.
 */
package app.initstatus.model;

import java.util.List;

/**
 * Initialization status of one package; id is the package name.
 */
public class ApplicationStatus {
    private String id;
    private boolean sequencer;
    private String initializationActivityName;
    /**
     * An int of intent flags for starting the activity named above; 0 unless set.
     */
    private int initializationActivityIntentFlags;
    private boolean initializationStatusSupported;
    private boolean autoInitializationSupported;
    /**
     * Independent of initializationIsDone: each setter changes only its own field.
     */
    private boolean initializationIsRunning;
    private boolean initializationIsDone;
    /**
     * Null until set; the getter hands out this same list, so changes made through it show here.
     */
    private List<InitializationParameter> initializationParameters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSequencer(boolean sequencer) {
        this.sequencer = sequencer;
    }

    public String getInitializationActivityName() {
        return initializationActivityName;
    }

    public void setInitializationActivityName(String initializationActivityName) {
        this.initializationActivityName = initializationActivityName;
    }

    public int getInitializationActivityIntentFlags() {
        return initializationActivityIntentFlags;
    }

    public void setInitializationActivityIntentFlags(int initializationActivityIntentFlags) {
        this.initializationActivityIntentFlags = initializationActivityIntentFlags;
    }

    public boolean isInitializationStatusSupported() {
        return initializationStatusSupported;
    }

    public void setInitializationStatusSupported(boolean initializationStatusSupported) {
        this.initializationStatusSupported = initializationStatusSupported;
    }

    public boolean isAutoInitializationSupported() {
        return autoInitializationSupported;
    }

    public void setAutoInitializationSupported(boolean autoInitializationSupported) {
        this.autoInitializationSupported = autoInitializationSupported;
    }

    public boolean isInitializationIsRunning() {
        return initializationIsRunning;
    }

    public void setInitializationIsRunning(boolean initializationIsRunning) {
        this.initializationIsRunning = initializationIsRunning;
    }

    public boolean isInitializationIsDone() {
        return initializationIsDone;
    }

    public void setInitializationIsDone(boolean initializationIsDone) {
        this.initializationIsDone = initializationIsDone;
    }

    public List<InitializationParameter> getInitializationParameters() {
        return initializationParameters;
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller and this object share it.
     */
    public void setInitializationParameters(List<InitializationParameter> initializationParameters) {
        this.initializationParameters = initializationParameters;
    }
}
