/*
 * Keeps a static reference to the single Application instance; constructing a second one throws.
 */
package app.base;

import android.app.Application;

public class ApplicationBase extends Application {
    private static ApplicationBase instance;

    public ApplicationBase() {
        if (instance != null) {
            throw new IllegalStateException("Only one ApplicationBase allowed!");
        }
        instance = this;
    }

    /**
     * Returns null until the Application object has been constructed.
     */
    public static ApplicationBase getInstance() {
        return instance;
    }
}
